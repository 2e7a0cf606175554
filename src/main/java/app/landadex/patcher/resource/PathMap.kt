package app.landadex.patcher.resource

/**
 * Maps the names of resource files in an archive, which may be obfuscated, such as `res/AB.xml`,
 * to the paths they are decoded to, such as `res/layout/main.xml`, and back.
 *
 * @param paths Pairs of an archive name and its decoded path.
 */
class PathMap(paths: List<Pair<String, String>>) {
    private val aliases = paths.toMap()
    private val originalNames = paths.associate { (name, path) -> path to name }

    /**
     * @return The decoded path of the archive name, or null if it is not mapped.
     */
    fun getAlias(archiveName: String) = aliases[archiveName]

    /**
     * @return The archive name of the decoded path, or the path itself if it is not mapped.
     */
    fun getOriginalName(path: String) = originalNames[path] ?: path
}
