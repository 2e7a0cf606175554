package fr.selnora.atelier

class AtelierItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Compose reuses an item's composition only for items with an equal content type. An index
     * outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
