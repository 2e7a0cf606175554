package fr.selnora.atelier

class AtelierItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps a list index to the content type of the item at that index.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
