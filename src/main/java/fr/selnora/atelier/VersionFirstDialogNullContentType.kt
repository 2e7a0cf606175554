/*
 * A content-type function that returns null for every item, whatever it is given.
 */
package fr.selnora.atelier

private object VersionFirstDialogNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
