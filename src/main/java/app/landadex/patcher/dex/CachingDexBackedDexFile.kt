package app.landadex.patcher.dex

import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile
import com.android.tools.smali.dexlib2.dexbacked.DexBackedMethod
import com.android.tools.smali.dexlib2.dexbacked.DexBackedMethodImplementation
import java.nio.ByteBuffer

/**
 * Hands dexlib2 the caller's array as is when one is given; otherwise it copies the bytes
 * remaining in the buffer through a duplicate, so the caller's buffer position does not move.
 */
class CachingDexBackedDexFile private constructor(
    opcodes: Opcodes?,
    buffer: ByteBuffer,
    val bytes: ByteArray?
) : DexBackedDexFile(opcodes, bytes ?: ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }) {
    /**
     * dexlib2 reads dex files from arrays only, so the remaining content of the buffer is copied.
     */
    constructor(opcodes: Opcodes?, buffer: ByteBuffer) : this(opcodes, buffer, null)
    // Only this constructor sets bytes, so it is null for files built from a buffer.
    constructor(opcodes: Opcodes?, bytes: ByteArray) : this(opcodes, ByteBuffer.wrap(bytes), bytes)

    // Wraps the section that the base class builds.
    private val strings = CachedSection(super.getStringSection())

    override fun getStringSection(): OptionalIndexedSection<String> = strings

    // Every method implementation this file creates is a MethodImplementation, so its instruction
    // start offset can be read.
    override fun createMethodImplementation(
        dexFile: DexBackedDexFile,
        method: DexBackedMethod,
        codeOffset: Int
    ): DexBackedMethodImplementation = MethodImplementation(dexFile, method, codeOffset)

    // Keeps each string decoded from the underlying section so it is only read once.
    private class CachedSection(private val section: OptionalIndexedSection<String>) :
        OptionalIndexedSection<String>() {
        // One slot per string, sized once from the wrapped section; a null slot means not yet
        // decoded.
        private val cache = arrayOfNulls<String>(section.size)
        override val size: Int get() = section.size

        // An index of -1 means no string and gives null.
        override fun getOptional(index: Int) = if (index == -1) null else get(index)

        // The first get(5) decodes section[5] and stores it, and later calls return the stored
        // string.
        override fun get(index: Int) = cache[index] ?: section[index].also { cache[index] = it }
        override fun getOffset(index: Int) = section.getOffset(index)
    }

    class MethodImplementation(
        dexFile: DexBackedDexFile,
        method: DexBackedMethod,
        codeOffset: Int
    ) : DexBackedMethodImplementation(dexFile, method, codeOffset) {
        /**
         * Makes the protected instructionsStartOffset readable outside the class.
         */
        val instructionsStart get() = instructionsStartOffset
    }
}
