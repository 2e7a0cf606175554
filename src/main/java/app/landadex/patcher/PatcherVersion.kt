package app.landadex.patcher

/**
 * A semantic version of Landadex Patcher, such as `2.0.0` or `2.0.0-dev.3`, ordered by semantic
 * versioning precedence: a pre-release sorts before its release, and build metadata is ignored.
 */
class PatcherVersion private constructor(
    private val text: String,
    private val numbers: List<Long>,
    private val preRelease: List<String>,
) : Comparable<PatcherVersion> {
    override fun compareTo(other: PatcherVersion): Int {
        numbers.zip(other.numbers).forEach { (a, b) -> if (a != b) return a.compareTo(b) }
        // A version without pre-release identifiers is newer than any pre-release of it.
        if (preRelease.isEmpty() != other.preRelease.isEmpty()) return if (preRelease.isEmpty()) 1 else -1
        preRelease.zip(other.preRelease).forEach { (a, b) ->
            val x = a.toLongOrNull()
            val y = b.toLongOrNull()
            // Numeric identifiers compare numerically and sort before alphanumeric ones.
            val order = when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
            if (order != 0) return order
        }
        return preRelease.size.compareTo(other.preRelease.size)
    }

    override fun equals(other: Any?) = other is PatcherVersion && compareTo(other) == 0

    override fun hashCode() = 31 * numbers.hashCode() + preRelease.hashCode()

    override fun toString() = text

    companion object {
        private val SEMVER = Regex(
            """(0|[1-9]\d*)\.(0|[1-9]\d*)\.(0|[1-9]\d*)(?:-([0-9A-Za-z-]+(?:\.[0-9A-Za-z-]+)*))?(?:\+[0-9A-Za-z-]+(?:\.[0-9A-Za-z-]+)*)?"""
        )

        /**
         * @return The version, or null when [version] is null or not a semantic version.
         */
        fun parse(version: String?): PatcherVersion? {
            val text = version?.trim() ?: return null
            val match = SEMVER.matchEntire(text) ?: return null
            val numbers = match.groupValues.subList(1, 4).map { it.toLongOrNull() ?: return null }
            val preRelease = match.groups[4]?.value?.split('.').orEmpty()
            return PatcherVersion(text, numbers, preRelease)
        }
    }
}
