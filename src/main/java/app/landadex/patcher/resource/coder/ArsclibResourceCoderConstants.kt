/*
 * Holds constants for the ARSCLib resource coder: directory and file names, a system property
 * name, a snapshot value, entry-name patterns, and SDK and heap thresholds.
 */
package app.landadex.patcher.resource.coder

import java.nio.file.attribute.FileTime

private const val PENDING_MERGE_DIRECTORY = "pending-merge"
private const val PATCHED_ROOT_DIRECTORY = "patched-root"
private const val PATCHED_CONFIGURATIONS_DIRECTORY = "patched-configurations"
/**
 * stagesRootEntry keeps entries under this directory in the input APK, so lib/arm64-v8a/libx.so is
 * not staged.
 */
internal const val NATIVE_LIBRARY_DIRECTORY = "lib"
private const val IDS_XML = "res/values/ids.xml"

const val FULL_RESOURCE_ENCODE_PROPERTY = "landadex.patcher.fullResourceEncode"

internal val UNDECODED_SNAPSHOT = ArsclibResourceCoder.FileSnapshot(
    FileTime.fromMillis(0),
    FileTime.fromMillis(0),
    -1,
    null
)

/**
 * Inclusive range covering every four-digit value, 1000 through 9999.
 */
internal val PATCH_MOBILE_CODES = 1000..9999

internal val DEX_ENTRY_NAME = Regex("classes\\d*\\.dex")

/**
 * 3 shl 29 is 1,610,612,736 bytes, i.e. 1.5 GiB.
 */
private const val RETAINED_TABLE_MIN_HEAP = 3L shl 29

/**
 * useSparseEntries compares the manifest's minimum SDK against this value. A minimum of 26 or
 * higher selects sparse type blocks, while 25 or no minimum selects dense ones.
 */
const val SPARSE_ENTRIES_MIN_SDK = 26
