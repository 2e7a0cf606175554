/*
 * Turns a function that gives each item a content type into one that looks the item up by its
 * index in the given list.
 */
package fr.selnora.atelier

private class VersionFirstDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
