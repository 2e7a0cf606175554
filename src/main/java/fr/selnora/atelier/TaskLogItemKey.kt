/*
 * Turns a per-line key function into one that takes a list index.
 */
package fr.selnora.atelier

internal fun TaskLogItemKey(
    keyFun: (LiveLogLine) -> Any,
    items: List<LiveLogLine>,
) = { index: Int -> keyFun(items[index]) }
