package app.landadex.patcher.dex

import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/**
 * MappedFile backed by the java.lang.foreign API.
 *
 * Uses a shared arena; closing the arena on close() releases the mapping.
 */
internal class FfmMappedFile(override val originalFile: File) : MappedFile {

    /**
     * Opening needs write access as well as read, so a missing or read-only file throws here,
     * before any mapping exists.
     */
    private val channel = FileChannel.open(originalFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE)
    private val segment: Any    // MemorySegment via reflection

    // Exposed as a plain ByteBuffer; callers need not know about ffm.
    override val buffer: ByteBuffer

    // Arena must be closed to release the native memory mapping.
    private val arena: AutoCloseable
    private var closed = false

    init {
        var newArena: AutoCloseable? = null
        try {
            newArena = Ffm.newSharedArena()
            // Maps the whole file at its size at this moment, so bytes added to the file later are
            // outside the buffer.
            segment = Ffm.map(channel, newArena, channel.size())
            buffer  = Ffm.asByteBuffer(segment)
            arena   = newArena
        } catch (e: Throwable) {
            newArena?.close()
            channel.close()
            throw e
        }
    }

    override fun force() {
        Ffm.force(segment)
    }

    override fun close() {
        // Repeated calls do nothing, so the arena is closed at most once.
        if (closed) return
        closed = true
        // use() closes the channel even when closing the arena throws.
        channel.use { _ -> arena.close() }
    }
}
