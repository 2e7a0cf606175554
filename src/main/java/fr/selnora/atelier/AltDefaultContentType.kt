/*
 * Default content type that returns null for every item given.
 */
package fr.selnora.atelier

val AltDefaultContentType: (Any?) -> Any? = { null }
