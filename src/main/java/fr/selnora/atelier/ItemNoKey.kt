/*
 * Ignores the item it receives and always yields null as the key.
 */
package fr.selnora.atelier

object ItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
