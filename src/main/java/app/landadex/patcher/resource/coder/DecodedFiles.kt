package app.landadex.patcher.resource.coder

import app.landadex.patcher.resource.writeJson
import com.reandroid.apk.ApkModule
import com.reandroid.apk.UncompressedFiles
import java.io.File

const val PUBLIC_XML = "res/values/public.xml"

const val OVERLAYABLE_XML = "res/values/overlayable.xml"

internal val DEX_FILE_NAME = Regex("classes\\d*\\.dex")

/**
 * Writes a JSON file specifying paths of files that are exempt from compression.
 *
 * @param workingDir The directory for work files.
 */
fun ApkModule.writeUncompressedFiles(workingDir: File) {
    workingDir.resolve("uncompressed-files.json").writeJson(UncompressedFiles().apply {
        // Common extensions are registered first, then paths taken from this module's entries.
        addCommonExtensions()
        addPath(zipEntryMap)
    }.toJson())
}
