/*
 * Key function that returns null for whatever value it receives.
 */
package fr.selnora.atelier

object AtelierItemNullKey : (Any?) -> Any? {
  override operator fun invoke(it: Any?): Any? = null
}
