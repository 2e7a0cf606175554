/*
 * Turns a function that gives each item a key into one that looks the item up by its index in the
 * given list.
 */
package fr.selnora.atelier

private class VersionFirstDialogItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
