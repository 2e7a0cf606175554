/*
 * Adapts a per-item key function into a key lookup by index.
 */
package fr.selnora.atelier

fun AltItemKeyProvider(
    key: (Any?) -> Any,
    items: List<Any?>,
): (Int) -> Any = { index -> key(items[index]) }
