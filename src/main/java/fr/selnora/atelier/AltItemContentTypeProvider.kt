/*
 * Adapts a per-item content-type function into a lookup by index.
 */
package fr.selnora.atelier

fun AltItemContentTypeProvider(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index -> contentType(items[index]) }
