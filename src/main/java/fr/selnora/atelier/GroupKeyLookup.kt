/*
 * Maps a list index to its item's key; untyped indexes must be Numbers.
 */
package fr.selnora.atelier

class GroupKeyLookup(private val key: (Any?) -> Any?, private val items: List<*>) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    operator fun invoke(index: Int): Any? = key(items[index])
}
