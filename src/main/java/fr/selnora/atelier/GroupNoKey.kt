/*
 * A key function that ignores its argument and always returns null.
 */
package fr.selnora.atelier

object GroupNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
