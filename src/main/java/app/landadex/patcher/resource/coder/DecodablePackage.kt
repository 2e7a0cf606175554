package app.landadex.patcher.resource.coder

import app.landadex.patcher.resource.PathPatterns
import java.io.File

/**
 * A package of the resource table and the paths of its files that can be decoded on request.
 * public.xml is always a decodable path of every package, whether or not the source holds one.
 */
class DecodablePackage(
    val name: String,
    val id: Int,
    /**
     * The source directory for the package's resources.
     */
    val directory: File
) {
    /**
     * When true, overlayable.xml counts as decodable. Set it before matchingPaths is first
     * called, since the grouping below is cached.
     */
    internal var hasOverlayables = false

    /**
     * Paths of source resource files belonging to the package, indexed by target paths.
     */
    internal val resourceFiles = hashMapOf<String, String>()

    /**
     * Values files belonging to the package, indexed by target paths.
     */
    internal val valuesFiles = hashMapOf<String, ValuesFile>()

    /**
     * The paths of decodable resources in the package, indexed by their respective directories.
     */
    private val pathsByDirectory: Map<String, List<String>> by lazy { buildMap<String, MutableList<String>> {
        // Built once on first use from paths, so later changes to resourceFiles, valuesFiles or
        // hasOverlayables are not seen. Keys are the part before the last '/', e.g.
        // "res/values/strings.xml" groups under "res/values"; a path without '/' groups under "".
        paths.forEach { path ->
            this.getOrPut(path.substringBeforeLast('/', "")) { mutableListOf() }.add(path)
        }
    } }

    /**
     * The target paths of decodable files in the package.
     */
    val paths get() = resourceFiles.keys.asSequence() + valuesFiles.keys + PUBLIC_XML + if (hasOverlayables) sequenceOf(OVERLAYABLE_XML) else emptySequence()

    /**
     * Returns the paths of decodable resources from the source that match patterns.
     *
     * @param matcher A matcher in terms of patterns to include and exclude.
     * @return The matching decodable files' target paths.
     */
    fun matchingPaths(matcher: PathPatterns) = pathsByDirectory.asSequence().flatMap { (directory, paths) ->
        paths.asSequence().filter(matcher.matcherIn(directory))
    }

    /**
     * Returns if a decodable file exists in the source.
     *
     * @param path The resource file's target path.
     * @return `true` if a source resource file or values file exists for the path.
     */
    operator fun contains(path: String) =
        path in resourceFiles ||
        path in valuesFiles ||
        path == PUBLIC_XML ||
        (path == OVERLAYABLE_XML && hasOverlayables)

    /**
     * Returns if a target path belongs to a values file.
     *
     * @param path The resource file's target path.
     * @return `true` if the path is a values file, `public.xml` or `overlayable.xml`.
     */
    fun isValuesFile(path: String) =
        path in valuesFiles ||
        path == PUBLIC_XML ||
        path == OVERLAYABLE_XML

    /**
     * A values file associates a target path with a set of resource entries stored in the same `values` file in the
     * source but distributed across multiple to-be-patched resource files.
     *
     * @param type The resource type.
     * @param qualifiers The resource qualifiers.
     */
    class ValuesFile(val type: String, val qualifiers: String)
}
