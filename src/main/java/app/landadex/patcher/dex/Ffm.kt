/*
 * Looks up the java.lang.foreign methods once by reflection and exposes them as plain calls for
 * mapping a file channel into a shared arena. Callers check isSupported first, because every other
 * member throws UnsupportedOperationException when the lookup failed.
 */
package app.landadex.patcher.dex

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * The java.lang.foreign API, reached by reflection because it is only final from Java 22 on and
 * absent on Android.
 */
internal object Ffm {
    private class Api(
        val ofShared: java.lang.reflect.Method,
        val map: java.lang.reflect.Method,
        val asByteBuffer: java.lang.reflect.Method,
        val force: java.lang.reflect.Method,
    )

    /**
     * Any failure, such as a runtime below 22 or a missing class or method, is caught and leaves
     * api null.
     */
    private val api: Api? = runCatching {
        check(Runtime.version().feature() >= 22)
        val arena = Class.forName("java.lang.foreign.Arena")
        val segment = Class.forName("java.lang.foreign.MemorySegment")
        Api(
            arena.getMethod("ofShared"),
            FileChannel::class.java.getMethod(
                "map", FileChannel.MapMode::class.java, Long::class.java, Long::class.java, arena
            ),
            segment.getMethod("asByteBuffer"),
            segment.getMethod("force"),
        )
    }.getOrNull()

    val isSupported get() = api != null

    private val supported get() = api ?: throw UnsupportedOperationException("java.lang.foreign is not available")

    /**
     * Mappings made in a shared arena stay valid until the arena is closed and can be used from
     * any thread.
     */
    fun newSharedArena() = supported.ofShared.invoke(null) as AutoCloseable

    /**
     * Maps [size] bytes of [channel] read-write into [arena].
     */
    fun map(channel: FileChannel, arena: AutoCloseable, size: Long): Any =
        supported.map.invoke(channel, FileChannel.MapMode.READ_WRITE, 0L, size, arena)

    fun asByteBuffer(segment: Any) = supported.asByteBuffer.invoke(segment) as ByteBuffer

    fun force(segment: Any) {
        supported.force.invoke(segment)
    }
}
