/*
 * Orders files by bare file name alone, ignoring their parent directories.
 */
package app.landadex.patcher.resource.coder

import java.io.File

private class PatchedConfigurationComparator : Comparator<File> {
    override fun compare(o1: File, o2: File) = compareValues(o1.name, o2.name)
}
