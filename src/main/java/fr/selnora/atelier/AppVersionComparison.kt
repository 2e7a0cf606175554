/*
 * Orders two app version strings as a comparator returns, negative, zero or positive. The leading
 * dotted number is compared first, then any suffix, and a bare release ranks above one with a
 * suffix, so "1.0" beats "1.0-beta". Strings without any digit fall back to plain text order.
 */
package fr.selnora.atelier

private val appVersionParts = Regex("""(\d+(?:\.\d+)*)(.*)""")

/**
 * find is used, not a full match, so text before the first digit is skipped: "v2.1-rc1" gives
 * "2.1" and "-rc1".
 */
private fun compareAppVersionsParts(version: String) = appVersionParts.find(version.trim())

fun compareAppVersions(left: String, right: String): Int {
    val a = compareAppVersionsParts(left) ?: return left.compareTo(right)
    val b = compareAppVersionsParts(right) ?: return left.compareTo(right)
    // Missing parts count as 0, so "1.2" equals "1.2.0"; a part too big for Long also becomes 0.
    val rawLeft = a.groupValues[1].split(".").map { it.toLongOrNull() ?: 0 }
    val rawRight = b.groupValues[1].split(".").map { it.toLongOrNull() ?: 0 }
    for (index in 0 until maxOf(rawLeft.size, rawRight.size)) {
        val leftPart = rawLeft.getOrElse(index) { 0 }
        val rightPart = rawRight.getOrElse(index) { 0 }
        if (leftPart != rightPart) return leftPart.compareTo(rightPart)
    }
    val leftSuffix = a.groupValues[2].trimStart(*charArrayOf('-', '.', '_', '+', ' '))
    val rightSuffix = b.groupValues[2].trimStart(*charArrayOf('-', '.', '_', '+', ' '))
    if (leftSuffix == rightSuffix) return 0
    if (leftSuffix.isBlank()) return 1
    if (rightSuffix.isBlank()) return -1
    // Only digit runs and letter runs count, so "rc-1" and "rc.1" compare equal; letters compare
    // case-sensitively.
    val leftParts = Regex("[0-9]+|[A-Za-z]+").findAll(leftSuffix).map { it.value }.toList()
    val rightParts = Regex("[0-9]+|[A-Za-z]+").findAll(rightSuffix).map { it.value }.toList()
    for (index in 0 until maxOf(leftParts.size, rightParts.size)) {
        val leftPart = leftParts.getOrElse(index) { "" }
        val rightPart = rightParts.getOrElse(index) { "" }
        val leftNumber = leftPart.toLongOrNull()
        val rightNumber = rightPart.toLongOrNull()
        val comparison = if (leftNumber != null && rightNumber != null) leftNumber.compareTo(rightNumber) else leftPart.compareTo(rightPart)
        if (comparison != 0) return comparison
    }
    return 0
}
