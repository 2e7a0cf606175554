/*
 * Adapts a per-item key lambda into a lookup by list index.
 */
package fr.selnora.atelier

class ItemKeyFunction<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
