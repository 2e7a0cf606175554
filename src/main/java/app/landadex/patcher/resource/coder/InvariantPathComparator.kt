/*
 * Orders files by their path with '/' separators, whatever the platform uses.
 */
package app.landadex.patcher.resource.coder

import java.io.File

private class InvariantPathComparator : Comparator<File> {
    override fun compare(o1: File, o2: File) =
        compareValues(o1.invariantSeparatorsPath, o2.invariantSeparatorsPath)
}
