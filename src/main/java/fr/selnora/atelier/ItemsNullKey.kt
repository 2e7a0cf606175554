/*
 * Maps any item, including null, to null, whatever its value.
 */
package fr.selnora.atelier

internal object ItemsNullKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
