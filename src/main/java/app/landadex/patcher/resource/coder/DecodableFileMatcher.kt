package app.landadex.patcher.resource.coder

import app.landadex.patcher.resource.PathPatterns

/**
 * A matcher for paths of decodable files in terms of patterns to include and exclude.
 */
private class DecodableFileMatcher(private val patterns: PathPatterns) : (String) -> Boolean {
    /**
     * Matching is delegated entirely to the patterns; this class adds no rules.
     */
    override fun invoke(path: String) = patterns.matches(path)
}
