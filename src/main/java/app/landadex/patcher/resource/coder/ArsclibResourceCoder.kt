package app.landadex.patcher.resource.coder

import app.landadex.patcher.resource.ResourceIds
import com.reandroid.apk.ApkModule
import java.io.Closeable
import java.io.File
import java.nio.file.attribute.FileTime
import java.util.logging.Logger

/**
 * Decodes and encodes the resources of an APK with ARSCLib.
 *
 * While it is open, the resource ids of the APK are available to patches through
 * [app.landadex.patcher.resource.resourceId].
 *
 * @param apkFile The APK being patched.
 */
class ArsclibResourceCoder(private val apkFile: File) : Closeable {
    internal val logger: Logger = Logger.getLogger(ArsclibResourceCoder::class.java.name)

    private var module: ApkModule? = null

    private val resourceIds = ResourceIds {
        inputModule().tableBlock.listPackages().asSequence()
            .flatMap { it.resources.asSequence() }
            .associate { "${it.type}/${it.name}" to it.resourceId.toLong() }
    }.also { ResourceIds.current = it }

    /**
     * The module of the input APK, loaded on first use.
     */
    internal fun inputModule(): ApkModule = module ?: ApkModule.loadApkFile(apkFile).also { module = it }

    /**
     * Native libraries stay in the input APK; every other root entry is staged.
     */
    internal fun stagesRootEntry(alias: String) = !alias.startsWith("$NATIVE_LIBRARY_DIRECTORY/")

    override fun close() {
        if (ResourceIds.current === resourceIds) ResourceIds.current = null
        module?.close()
        module = null
    }

    /**
     * The state of a file, to tell whether it changed: its times, size and file key, as in
     * [java.nio.file.attribute.BasicFileAttributes].
     */
    data class FileSnapshot(
        val lastModifiedTime: FileTime,
        val creationTime: FileTime,
        val size: Long,
        val fileKey: Any?,
    )
}
