/*
 * Wraps a PathMap as a function from a path to pathMap.getOriginalName(path).
 */
package app.landadex.patcher.resource.coder

import app.landadex.patcher.resource.PathMap

private class PathMapOriginalName(private val pathMap: PathMap) : (String) -> String {
    override fun invoke(path: String) = pathMap.getOriginalName(path)
}
