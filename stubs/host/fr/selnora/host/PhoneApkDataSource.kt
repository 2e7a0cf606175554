/*
 * Stand-in for a piece of the phone that Robolectric (the phone here) lacks: the memory-mapped
 * file source through which Android's APK signature verifier (android.util.apk) digests an
 * archive, for PackageManager.getPackageArchiveInfo with GET_SIGNING_CERTIFICATES. The phone maps
 * the file into memory; a JVM cannot build that buffer, so this shadow reads the same bytes from
 * the same descriptor into a plain buffer and hands them to the digester. Tests that read signed
 * archives list it in @Config(shadows = ...).
 */
package fr.selnora.host

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class PhoneApkDataSource {
    @RealObject private lateinit var real: Any

    private fun field(name: String): Any =
        real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val buffer = ByteBuffer.allocate(size)
        // A positional read leaves the descriptor's own offset alone; the stream is not closed,
        // since closing it would close the descriptor the verifier still holds.
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        val start = field("mFilePosition") as Long + offset
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) error("Fin de fichier inattendue")
        }
        buffer.flip()
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer)
    }
}
