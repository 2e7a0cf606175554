/*
 * Function object that returns null for every item, usable as a lazy list contentType.
 */
package fr.selnora.atelier

object AtelierNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
