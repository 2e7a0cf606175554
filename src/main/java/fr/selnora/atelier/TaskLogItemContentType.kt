/*
 * Turns a per-line content-type function into one that takes a list index.
 */
package fr.selnora.atelier

internal fun TaskLogItemContentType(
    contentTypeFun: (LiveLogLine) -> Any?,
    items: List<LiveLogLine>,
) = { index: Int -> contentTypeFun(items[index]) }
