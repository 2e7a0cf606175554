/*
 * A function object that ignores its argument and always returns null.
 */
package fr.selnora.atelier

internal object TaskLogItemNullKey {
    operator fun invoke(any: Any?): Any? = null
}
