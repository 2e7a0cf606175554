package app.landadex.patcher.resource.coder

import app.landadex.patcher.resource.PathPatterns
import java.io.File

/**
 * Finds files in a folder that match a matcher.
 * The returned strings contain the given path, with the name to which the folder is assigned and a relative file path.
 *
 * @param directory The folder to search.
 * @param path The name to be assigned to the folder.
 * @param matcher The matcher for paths.
 * @param coder The resource coder.
 * @return The paths of matching files.
 */
private fun matchingFiles(
    directory: File,
    path: String,
    matcher: PathPatterns,
    coder: ArsclibResourceCoder
): Sequence<String> = sequence {
    /*
     * If the directory cannot be read, return an empty sequence.
     * This may occur if the folder does not exist or cannot be accessed.
     */
    val entries = directory.list() ?: return@sequence

    // An empty path yields bare names, e.g. "res" rather than "/res".
    entries.forEach { name ->
        val entryPath = if (path.isEmpty()) name else "$path/$name"
        val matches = matcher.matches(entryPath)
        // Prune entries that neither match nor may contain matches below.
        if (!matches && !matcher.mayMatchBelow(entryPath)) return@forEach

        val entry = directory.resolve(name)
        when {
            matches && entry.isFile -> yield(entryPath)
            // Directories are descended, never yielded, even when their own path matches.
            entry.isDirectory -> yieldAll(matchingFiles(entry, entryPath, matcher, coder))
        }
    }
}
