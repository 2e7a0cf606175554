/*
 * Tests how patch bundles are signed and verified, and how their manifest info is read. The
 * `bundle` helper writes a small jar to a temporary file, with manifest attributes, one class
 * entry and an optional zip comment. `PatchBundleSignature.sign` returns the public key, and
 * `verify` must return the same key afterwards. `PatchBundleInfo.read` is checked on new bundles,
 * on older ones that are scanned instead, and on a missing file.
 */
package app.landadex.patcher.patch

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipFile
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PatchBundleTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * Each call creates a fresh temporary file and rewrites it as a jar. The jar has one
     * `app/Patches.class` entry holding `classText` as bytes. `comment` is set only when it is
     * non-null.
     */
    private fun bundle(attributes: Map<String, String>, classText: String = "", comment: String? = null): File =
        temp.newFile().also { file ->
            val manifest = Manifest().apply {
                mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
                attributes.forEach { (name, value) -> mainAttributes.putValue(name, value) }
            }
            JarOutputStream(file.outputStream(), manifest).use { jar ->
                comment?.let(jar::setComment)
                jar.putNextEntry(JarEntry("app/Patches.class"))
                jar.write(classText.toByteArray())
            }
        }

    /**
     * A new random Ed25519 key is made for each test instance and Base64-encoded, so no fixed key
     * is shared between runs.
     */
    private val privateKey = Base64.getEncoder().encodeToString(Ed25519PrivateKeyParameters(SecureRandom()).encoded)

    @Test
    fun signsAndVerifiesABundle() {
        val file = bundle(mapOf("Name" to "Patches"))
        val publicKey = PatchBundleSignature.sign(file, privateKey)
        // The signed file must still open as a zip and keep its entry, so signing adds to the
        // archive without replacing its contents.
        assertEquals(publicKey, PatchBundleSignature.verify(file))
        // Still a zip archive, with its entries.
        ZipFile(file).use { assertTrue(it.getEntry("app/Patches.class") != null) }

        // The expected fingerprint is the SHA-256 of the decoded public key, cut to its first 8
        // bytes. Those bytes give 16 lowercase hex digits in four space-separated groups of 4, as
        // in "a1b2 c3d4 e5f6 0718".
        val digest = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(publicKey))
        val hex = digest.take(8).joinToString("") { "%02x".format(it) }
        assertEquals(hex.chunked(4).joinToString(" "), PatchBundleSignature.fingerprint(publicKey))

        // A bundle that is already signed cannot be signed again.
        assertThrows(IllegalArgumentException::class.java) { PatchBundleSignature.sign(file, privateKey) }
    }

    @Test
    fun unsignedTamperedAndMalformedBundles() {
        // A bundle with no comment, or with an ordinary comment, counts as unsigned: `verify`
        // returns null instead of throwing.
        assertNull(PatchBundleSignature.verify(bundle(emptyMap())))
        assertNull(PatchBundleSignature.verify(bundle(emptyMap(), comment = "built by hand")))
        assertThrows(IllegalArgumentException::class.java) {
            PatchBundleSignature.sign(temp.newFile().apply { writeText("not a zip") }, privateKey)
        }

        val tampered = bundle(emptyMap(), "abc")
        PatchBundleSignature.sign(tampered, privateKey)
        // Flips the lowest bit of the first byte of the signed file, so the signature no longer
        // matches and `verify` throws.
        RandomAccessFile(tampered, "rw").use { it.seek(0); it.write(it.read() xor 1) }
        assertThrows(SecurityException::class.java) { PatchBundleSignature.verify(tampered) }

        // A comment that starts with the signature prefix but has only one field after it is
        // rejected as malformed, not treated as unsigned.
        val malformed = bundle(emptyMap(), comment = "LandadexSig1 onlyonefield")
        assertThrows(SecurityException::class.java) { PatchBundleSignature.verify(malformed) }
    }

    @Test
    fun readsTheInfoOfABundle() {
        // Attribute values are trimmed, so " 5.1 " is read as "5.1". With `Patcher-Version` 2.1.0
        // the retry flag is true without any scan of the class text.
        val info = PatchBundleInfo.read(bundle(mapOf("Name" to "Patches", "Version" to " 5.1 ", "Patcher-Version" to "2.1.0")))
        assertEquals(listOf("Patches", "5.1", "2.1.0"), listOf(info.name, info.version, info.patcherVersion))
        assertEquals("Patches 5.1", info.toString())
        assertTrue(info.retryingFiltersCanChangeMatches)

        // Older bundles are scanned for the matchers whose results retrying can change.
        assertTrue(PatchBundleInfo.read(bundle(mapOf("Patcher-Version" to "1.9.0"), "x opcodesToFilters")).retryingFiltersCanChangeMatches)
        // A blank `Name` is read as null, and `toString` then falls back to the file name.
        val old = PatchBundleInfo.read(bundle(mapOf("Patcher-Version" to "1.9.0", "Name" to " "), "plain"))
        assertFalse(old.retryingFiltersCanChangeMatches)
        assertNull(old.name)
        assertEquals(old.file.name, old.toString())

        // A missing file gives no error: every field is null and the retry flag stays true.
        val missing = PatchBundleInfo.read(File(temp.root, "missing.jar"))
        assertEquals(listOf(null, null, null), listOf(missing.name, missing.version, missing.patcherVersion))
        assertTrue(missing.retryingFiltersCanChangeMatches)
    }
}
