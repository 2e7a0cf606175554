package app.landadex.patcher.dex

import java.io.File
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/**
 * MappedFile backed by [FileChannel.map], used where java.lang.foreign is not available.
 *
 * As with [FfmMappedFile], a missing or read-only file throws. The mapping itself is released
 * when the buffer is garbage collected.
 */
internal class RandomAccessMappedFile(override val originalFile: File) : MappedFile {
    private val channel = FileChannel.open(originalFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE)

    override val buffer: MappedByteBuffer = try {
        channel.map(FileChannel.MapMode.READ_WRITE, 0, channel.size())
    } catch (e: Throwable) {
        channel.close()
        throw e
    }

    override fun force() {
        buffer.force()
    }

    override fun close() {
        channel.close()
    }
}
