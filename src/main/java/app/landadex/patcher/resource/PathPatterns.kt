package app.landadex.patcher.resource

/**
 * A set of path patterns.
 *
 * Patterns are [Glob]s. To bound what has to be looked at, patterns are also matched in a
 * descending manner: a pattern with no `**` segment has a fixed depth, so it can only match
 * paths directly below one directory.
 *
 * @param patterns The patterns to match paths against.
 */
class PathPatterns(patterns: Collection<String>) {
    private val globs = patterns.map { Glob(normalize(it)) }

    private val segments = patterns.map { pattern ->
        normalize(pattern)
            .takeIf { it.isNotEmpty() }
            ?.split('/')
            ?.map { segment -> if ("**" in segment) null else Glob(segment) }
    }

    /**
     * True, when the given [path] matches the patterns.
     *
     * The whole string is tried first, then each segment prefix, so a directory matched by a
     * prefix covers all files below it.
     */
    fun matches(path: String): Boolean {
        val normalized = normalize(path)
        if (globs.any { it.matches(normalized) }) return true

        // A matched parent directory covers the paths below it, so check every prefix
        var index = normalized.lastIndexOf('/')
        while (index > 0) {
            if (globs.any { it.matches(normalized.substring(0, index)) }) return true
            index = normalized.lastIndexOf('/', index - 1)
        }
        return false
    }

    /**
     * True, when a traversal beneath the given [directory] could encounter matching paths.
     */
    fun mayMatchBelow(directory: String): Boolean {
        val components = directory.segments()
        return segments.any { it == null || it.mayMatchBelow(components) }
    }

    /**
     * Builds a predicate matching paths of files in [directory].
     *
     * Fixed patterns one level below the directory are matched against the file name, all others
     * against the whole path.
     */
    fun matcherIn(directory: String): (path: String) -> Boolean {
        // All paths below a matched directory match
        if (matches(directory)) return { true }

        val components = directory.segments()
        val exactNames = HashSet<String>()
        val globNames = ArrayList<Glob>()
        val fullPathGlobs = ArrayList<Glob>()
        for ((i, patternSegments) in segments.withIndex()) {
            if (!(patternSegments == null || patternSegments.mayMatchBelow(components))) continue

            if (patternSegments?.size != components.size + 1 || patternSegments.any { it == null }) {
                fullPathGlobs += globs[i]
                continue
            }

            val name = patternSegments.last()!!
            val literal = name.literal
            when {
                literal != null -> exactNames += literal
                else -> globNames += name
            }
        }

        if (exactNames.isEmpty() && globNames.isEmpty() && fullPathGlobs.isEmpty()) return { false }

        return { path ->
            val fileName = path.substring(path.lastIndexOf('/') + 1)
            // The common case: the file name matches a fixed pattern
            fileName in exactNames
                    || globNames.any { it.matches(fileName) }
                    // Other patterns are matched against the whole path
                    || fullPathGlobs.isNotEmpty()
                    && normalize(path).let { normalized -> fullPathGlobs.any { it.matches(normalized) } }
        }
    }

    /**
     * A pattern without a `**` segment is [segments] of the paths it can match, so a descending
     * traversal only follows directories its prefix still matches.
     */
    private fun List<Glob?>.mayMatchBelow(directory: List<String>): Boolean {
        directory.forEachIndexed { i, component ->
            if (i == size) return true // The directory lies below a matched prefix
            val glob = this[i] ?: return true // A `**` segment may match anything below
            if (!glob.matches(component)) return false
        }
        return true
    }

    private companion object {
        fun normalize(path: String) = path.replace('\\', '/').trim().trim('/')

        fun String.segments() = normalize(this).takeIf { it.isNotEmpty() }?.split('/').orEmpty()
    }
}
