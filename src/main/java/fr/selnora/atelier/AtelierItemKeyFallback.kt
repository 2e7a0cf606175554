/*
 * Turns an element-based key function into an index-based one over items.
 */
package fr.selnora.atelier

class AtelierItemKeyFallback(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
