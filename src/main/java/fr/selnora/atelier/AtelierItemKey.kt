package fr.selnora.atelier

class AtelierItemKey(
    private val keys: kotlin.jvm.functions.Function1<Any,Any>,
    private val items: List<Any>
) : kotlin.jvm.functions.Function1<Int,Any> {
  /**
   * The key comes from the item itself, so reordering the list keeps it.
   */
  override operator fun invoke(index: Int): Any = keys(items[index])
}
