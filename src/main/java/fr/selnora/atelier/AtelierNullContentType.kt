/*
 * A content-type function that ignores its argument and always returns null.
 */
package fr.selnora.atelier

object AtelierNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
