package app.landadex.patcher.dex

import java.io.File
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * MappedFile backed by [FileChannel.map], used where java.lang.foreign is not available.
 *
 * The mapping itself is released when the buffer is garbage collected.
 */
internal class RandomAccessMappedFile(override val originalFile: File) : MappedFile {
    private val file = RandomAccessFile(originalFile, "rw")

    override val buffer: MappedByteBuffer = try {
        file.channel.map(FileChannel.MapMode.READ_WRITE, 0, file.length())
    } catch (e: Throwable) {
        file.close()
        throw e
    }

    override fun force() {
        buffer.force()
    }

    override fun close() {
        file.close()
    }
}
