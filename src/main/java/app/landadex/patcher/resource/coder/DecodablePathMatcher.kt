package app.landadex.patcher.resource.coder

import app.landadex.patcher.resource.PathPatterns

/**
 * A matcher for decodable paths in terms of patterns to include and exclude.
 */
private class DecodablePathMatcher(private val patterns: PathPatterns) : (String) -> Boolean {
    /**
     * Like DecodableFileMatcher, this defers wholly to the patterns' matches check.
     */
    override fun invoke(path: String) = patterns.matches(path)
}
