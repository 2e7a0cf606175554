package fr.selnora.atelier

class AtelierItemKey(
    private val keys: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
  /**
   * The key comes from the item itself, so reordering the list keeps it. Compose requires each
   * key returned here to be unique within the list. A duplicate key throws.
   */
  override operator fun invoke(index: Int): Any = keys(items[index])
}
