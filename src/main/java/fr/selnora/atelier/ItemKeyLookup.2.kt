package fr.selnora.atelier

/**
 * Maps a list index to the key of that item.
 */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
