package app.landadex.patcher.dex

import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer

/**
 * Abstraction over a memory-mapped file.
 *
 * When available, the implementation is backed by [java.lang.foreign.MemorySegment] via FFM.
 * Otherwise the implementation falls back to [RandomAccessMappedFile].
 *
 * Instances are obtained via [MappedFile.mapReadWrite].
 */
interface MappedFile : Closeable {
    /**
     * A [ByteBuffer] mapped over the file's content.
     * Reads and writes to this buffer modify the underlying file.
     */
    val buffer: ByteBuffer

    /** The [File] this mapping is based on. */
    val originalFile: File

    /** Flush any pending writes to disk. */
    fun force()

    /**
     * The choice is made on every mapReadWrite call. FFM mappings are released when closed, and
     * RandomAccessMappedFile is used otherwise. Both implementations expose the same ByteBuffer
     * view.
     */
    companion object {
        /** Map [file] for read-write access, using FFM if available. */
        internal fun mapReadWrite(file: File): MappedFile =
            if (Ffm.isSupported) FfmMappedFile(file) else RandomAccessMappedFile(file)

        /** Returns true when the java.lang.foreign FFM API is available at runtime. */
        internal val isFfmSupported: Boolean get() = Ffm.isSupported
    }
}
