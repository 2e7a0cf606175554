package app.landadex.patcher.dex

import com.android.tools.smali.dexlib2.iface.DexFile

import java.io.Closeable

/**
 * Result of reading a multidex file, with extra info about each dex entry.
 */
class MultidexReadResult(
    val dexFile: DexFile,
    /**
     * Number of classes inside each dex entry.
     *
     * Map: dex entry name -> class count
     */
    val entryClassCounts: Map<String, Int>,

    /**
     * Supplier of the class descriptors of each dex entry.
     * It is only invoked on the first access of [classDescriptorsByEntry].
     */
    classDescriptorsByEntrySupplier: () -> Map<String, Set<String>>,
    val mappedFiles: List<MappedFile>,
) : Closeable {
    /**
     * lazy() synchronizes by default, so the supplier runs at most once, even under concurrent
     * first access.
     */
    val classDescriptorsByEntry: Map<String, Set<String>> by lazy(classDescriptorsByEntrySupplier)

    /**
     * Closes the mappings in list order, and an exception from one propagates at once.
     */
    override fun close() {
        mappedFiles.forEach { it.close() }
    }
}
