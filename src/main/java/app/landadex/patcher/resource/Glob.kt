package app.landadex.patcher.resource

/**
 * A glob pattern for `/`-separated paths: `*` matches any characters within a segment, `?` one
 * character within a segment, and `**` any characters across segments, so `res/**/a.xml` also
 * matches `res/a.xml`.
 */
class Glob(pattern: String) {
    /**
     * The pattern, when it has no wildcard and so matches only itself, or null.
     */
    val literal = pattern.takeUnless { '*' in it || '?' in it }

    private val regex = Regex(buildString {
        var i = 0
        while (i < pattern.length) {
            when {
                pattern.startsWith("**/", i) -> append("(?:.*/)?").also { i += 3 }
                pattern.startsWith("**", i) -> append(".*").also { i += 2 }
                pattern[i] == '*' -> append("[^/]*").also { i++ }
                pattern[i] == '?' -> append("[^/]").also { i++ }
                else -> append(Regex.escape(pattern[i].toString())).also { i++ }
            }
        }
    })

    fun matches(path: String) = literal?.equals(path) ?: regex.matches(path)
}
