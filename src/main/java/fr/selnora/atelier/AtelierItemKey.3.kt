package fr.selnora.atelier

class AtelierItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps a list index to the key of the item at that index.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
