package fr.selnora.atelier

class AtelierItemContentType(
    private val contentTypes: kotlin.jvm.functions.Function1<Any,Any?>,
    private val items: List<Any>
) : kotlin.jvm.functions.Function1<Int,Any?> {
  /**
   * The content type is read from the item at index, and an index outside items throws.
   */
  override operator fun invoke(index: Int): Any? = contentTypes(items[index])
}
