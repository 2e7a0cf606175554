package app.landadex.patcher.resource.coder

import com.reandroid.apk.ApkModule
import com.reandroid.arsc.chunk.PackageBlock
import com.reandroid.arsc.chunk.TypeBlock
import com.reandroid.arsc.coder.xml.XmlEncodeUtil
import com.reandroid.arsc.value.ResConfig
import java.io.File

/**
 * Returns whether to use sparse `TypeBlock` entries to encode resources.
 *
 * @return Whether the manifest defines a minimum API level of at least [SPARSE_ENTRIES_MIN_SDK].
 */
fun ApkModule.useSparseEntries() = androidManifest.minSdkVersion?.let { it >= SPARSE_ENTRIES_MIN_SDK } == true

/**
 * Returns the type block for a values file's type and qualifiers, creating it if it doesn't exist yet.
 */
fun PackageBlock.patchedTypeBlock(valuesFile: File, useSparseEntries: Boolean): TypeBlock {
    val config = ResConfig.parse(XmlEncodeUtil.getQualifiersFromValuesXml(valuesFile))
    val spec = getOrCreateSpecTypePair(XmlEncodeUtil.getTypeFromValuesXml(valuesFile))
    val entryCount = spec.highestEntryCount
    // An existing block for this configuration is returned as is; only a new one gets configured.
    return spec.getTypeBlock(config) ?: spec.getOrCreateTypeBlock(config).apply {
        // A dense block is padded to the type's highest entry count; a sparse header skips that
        // padding.
        if (useSparseEntries) headerBlock.setSparse(true) else ensureEntriesCount(entryCount)
    }
}
