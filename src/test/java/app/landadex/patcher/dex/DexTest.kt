/*
 * Tests the dex reading layer and its helpers: CachingDexBackedDexFile over a byte array or a
 * mapped buffer, MappedFile writes that reach the disk, MultidexReadResult's lazy descriptor map
 * and the closing of its mappings, mutable copies of every encoded value type, and ExternalLabel
 * targets. One small dex, built in memory by dex(), feeds most of the tests.
 */
package app.landadex.patcher.dex

import app.landadex.patcher.Match
import app.landadex.patcher.util.proxy.mutableTypes.encodedValue.MutableAnnotationEncodedValue
import app.landadex.patcher.util.proxy.mutableTypes.encodedValue.MutableArrayEncodedValue
import app.landadex.patcher.util.proxy.mutableTypes.encodedValue.MutableEncodedValue.Companion.toMutable
import app.landadex.patcher.util.proxy.mutableTypes.encodedValue.MutableIntEncodedValue
import app.landadex.patcher.util.smali.ExternalLabel
import com.android.tools.smali.dexlib2.AccessFlags
import com.android.tools.smali.dexlib2.AnnotationVisibility
import com.android.tools.smali.dexlib2.MethodHandleType
import com.android.tools.smali.dexlib2.Opcode
import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.iface.DexFile
import com.android.tools.smali.dexlib2.immutable.ImmutableAnnotationElement
import com.android.tools.smali.dexlib2.immutable.ImmutableClassDef
import com.android.tools.smali.dexlib2.immutable.ImmutableMethod
import com.android.tools.smali.dexlib2.immutable.ImmutableMethodImplementation
import com.android.tools.smali.dexlib2.immutable.ImmutableAnnotation
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction10x
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction21c
import com.android.tools.smali.dexlib2.immutable.reference.ImmutableFieldReference
import com.android.tools.smali.dexlib2.immutable.reference.ImmutableMethodHandleReference
import com.android.tools.smali.dexlib2.immutable.reference.ImmutableMethodProtoReference
import com.android.tools.smali.dexlib2.immutable.reference.ImmutableMethodReference
import com.android.tools.smali.dexlib2.immutable.reference.ImmutableStringReference
import com.android.tools.smali.dexlib2.immutable.value.*
import com.android.tools.smali.dexlib2.writer.io.MemoryDataStore
import com.android.tools.smali.dexlib2.writer.pool.DexPool
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DexTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * method, field, values and annotation serve both as input to dex() and as the expected values
     * in the assertions.
     */
    private val method = ImmutableMethodReference("Lapp/Main;", "run", emptyList(), "V")
    private val field = ImmutableFieldReference("Lapp/Main;", "state", "I")
    private val values = ImmutableArrayEncodedValue(listOf(ImmutableIntEncodedValue(1), ImmutableStringEncodedValue("two")))
    /**
     * The annotation nests an array and a second annotation, so reading and copying must recurse.
     */
    private val annotation = ImmutableAnnotationEncodedValue("Lapp/Meta;", setOf(
        ImmutableAnnotationElement("values", values),
        ImmutableAnnotationElement("nested", ImmutableAnnotationEncodedValue("Lapp/Inner;", setOf(
            ImmutableAnnotationElement("flag", ImmutableBooleanEncodedValue.TRUE_VALUE)))),
    ))

    /**
     * Builds one public class Lapp/Main; that carries annotation at runtime visibility and a
     * static run method with one register, which loads "hello" into v0 and returns. DexPool
     * serialises the class into a MemoryDataStore whose data is the whole file.
     */
    private fun dex(): ByteArray {
        val code = ImmutableMethodImplementation(1, listOf(
            ImmutableInstruction21c(Opcode.CONST_STRING, 0, ImmutableStringReference("hello")),
            ImmutableInstruction10x(Opcode.RETURN_VOID),
        ), null, null)
        val classDef = ImmutableClassDef(
            "Lapp/Main;", AccessFlags.PUBLIC.value, "Ljava/lang/Object;", null, null,
            setOf(ImmutableAnnotation(AnnotationVisibility.RUNTIME, annotation.type, annotation.elements)), null,
            listOf(ImmutableMethod(method.definingClass, method.name, null, "V", AccessFlags.STATIC.value, null, null, code)),
        )
        return MemoryDataStore().also { DexPool(Opcodes.getDefault()).apply { internClass(classDef) }.writeTo(it) }.data
    }

    @Test
    fun readsDexFromBytesAndFromAMappedFile() {
        val bytes = dex()
        val fromBytes = CachingDexBackedDexFile(Opcodes.getDefault(), bytes)
        // The method's implementation is cast to the caching file's own type to reach
        // instructionsStart.
        val implementation = fromBytes.classes.single().methods.single().implementation as CachingDexBackedDexFile.MethodImplementation
        assertEquals(listOf(Opcode.CONST_STRING, Opcode.RETURN_VOID), implementation.instructions.map { it.opcode })
        // instructionsStart indexes the raw dex bytes, so the first instruction's opcode byte sits
        // at that offset.
        assertEquals(0x1a.toByte(), bytes[implementation.instructionsStart]) // const-string
        val strings = fromBytes.stringSection
        val hello = strings.indexOf("hello")
        // Two lookups of one index return the same object, which shows the string section caches;
        // an index of -1 gives null rather than throwing.
        assertSame(strings[hello], strings[hello])
        assertNull(strings.getOptional(-1))

        val file = temp.newFile("classes.dex").apply { writeBytes(bytes) }
        // On Java 17 and Android the mapping takes the RandomAccessFile path, on 22+ java.lang.foreign.
        assertEquals(Runtime.version().feature() >= 22, MappedFile.isFfmSupported)
        MappedFile.mapReadWrite(file).use { mapped ->
            val fromBuffer = CachingDexBackedDexFile(null, mapped.buffer)
            assertNull(fromBuffer.bytes)
            assertEquals(annotation, fromBuffer.classes.single().annotations.single().let {
                ImmutableAnnotationEncodedValue(it.type, it.elements)
            })
            // Writing through the buffer and then forcing it must change the file on disk, which
            // the check after the block confirms.
            mapped.buffer.put(0, 'D'.code.toByte())
            mapped.force()
        }
        assertEquals('D'.code.toByte(), file.readBytes()[0])
        // Mapping a file that does not exist throws NoSuchFileException.
        assertThrows(java.nio.file.NoSuchFileException::class.java) { MappedFile.mapReadWrite(File(temp.root, "missing.dex")) }
    }

    @Test
    fun multidexResultReadsDescriptorsOnceAndClosesItsMappings() {
        val closed = ArrayList<String>()
        // Fake mappings record their name when closed, so the test can check that close reaches
        // each one in list order.
        fun mapping(name: String) = object : MappedFile {
            override val buffer: ByteBuffer = ByteBuffer.allocate(0)
            override val originalFile = File(name)
            override fun force() {}
            override fun close() { closed += name }
        }
        var reads = 0
        val dexFile: DexFile = CachingDexBackedDexFile(null, dex())
        // The third argument builds the descriptor map and counts its calls in reads.
        val result = MultidexReadResult(dexFile, mapOf("classes.dex" to 1), {
            reads++
            mapOf("classes.dex" to dexFile.classes.mapTo(HashSet()) { it.type })
        }, listOf(mapping("a"), mapping("b")))
        // Nothing is computed at construction; the first access computes the map, and the second
        // access reuses it, leaving reads at 1.
        assertEquals(0, reads)
        assertEquals(setOf("Lapp/Main;"), result.classDescriptorsByEntry.getValue("classes.dex"))
        result.classDescriptorsByEntry
        assertEquals(1, reads)
        result.close()
        assertEquals(listOf("a", "b"), closed)
    }

    @Test
    fun mutableValuesCopyEveryTypeAndChangeOnlyTheCopy() {
        // Every encoded value type, from boolean to nested annotation, must copy to a mutable
        // value that is equal to it and has the same value type.
        listOf(
            ImmutableBooleanEncodedValue.FALSE_VALUE, ImmutableByteEncodedValue(1), ImmutableCharEncodedValue('c'),
            ImmutableShortEncodedValue(2), ImmutableIntEncodedValue(3), ImmutableLongEncodedValue(4),
            ImmutableFloatEncodedValue(5f), ImmutableDoubleEncodedValue(6.0), ImmutableStringEncodedValue("s"),
            ImmutableTypeEncodedValue("Lapp/Main;"), ImmutableFieldEncodedValue(field), ImmutableEnumEncodedValue(field),
            ImmutableMethodEncodedValue(method), ImmutableMethodTypeEncodedValue(ImmutableMethodProtoReference(emptyList(), "V")),
            ImmutableMethodHandleEncodedValue(ImmutableMethodHandleReference(MethodHandleType.INVOKE_STATIC, method)),
            ImmutableNullEncodedValue.INSTANCE, values, annotation,
        ).forEach { value ->
            val copy = value.toMutable()
            assertEquals(value.valueType, copy.valueType)
            assertEquals(value, copy)
        }

        // Changes the copy's nested int and its type, while the original values array and
        // annotation must stay as they were.
        val copy = annotation.toMutable() as MutableAnnotationEncodedValue
        val copiedValues = copy.elements.single { it.name == "values" }.value as MutableArrayEncodedValue
        (copiedValues.value[0] as MutableIntEncodedValue).setValue(5)
        copy.setType("Lapp/Other;")
        assertEquals(listOf(ImmutableIntEncodedValue(5), ImmutableStringEncodedValue("two")), copiedValues.value)
        assertEquals("Lapp/Other;", copy.type)
        assertNotEquals(annotation, copy)
        assertEquals(ImmutableIntEncodedValue(1), values.value[0])
    }

    @Test
    fun externalLabelsPointAtAnInstructionOrAnIndex() {
        val instruction = ImmutableInstruction10x(Opcode.RETURN_VOID)
        // An int index and an InstructionMatch at that index make equal labels.
        assertEquals(ExternalLabel("end", 3), ExternalLabel("end", Match.InstructionMatch(3)))
        assertNotEquals(ExternalLabel("end", 3), ExternalLabel("end", 4))
        // copy works for a label built on an instruction but throws IllegalStateException for an
        // index-based one two lines down.
        assertEquals(ExternalLabel("next", instruction), ExternalLabel("end", instruction).copy(name = "next"))
        // Negative indexes are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ExternalLabel("end", -1) }
        assertThrows(IllegalStateException::class.java) { ExternalLabel("end", 3).copy(name = "next") }
    }
}
