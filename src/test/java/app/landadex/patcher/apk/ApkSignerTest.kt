/*
 * Exercises ApkSigner and ApkUtils: a generated self-signed key pair signs the test APK, and
 * verification returns its certificate at two SDK levels but nothing for unsigned, tampered or
 * empty files. A key pair is also read back from a PKCS12 store.
 */
package app.landadex.patcher.apk

import app.landadex.patcher.writeTestApk
import java.io.RandomAccessFile
import java.security.KeyStore
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ApkSignerTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * About thirty years ahead, since 86_400_000 ms is one day.
     */
    private val validUntil = Date(System.currentTimeMillis() + 30L * 365 * 86_400_000)

    @Test
    fun signsAPatchedApkAndReadsBackItsVerifiedCertificate() {
        val pair = ApkSigner.newPrivateKeyCertificatePair("Atelier Patch", validUntil)
        assertEquals("CN=Atelier Patch", pair.certificate.subjectX500Principal.name)
        // Compared in whole seconds, because certificate validity dates keep no milliseconds.
        assertEquals(validUntil.time / 1000, pair.certificate.notAfter.time / 1000)
        // verify throws unless the certificate is signed by its own key.
        pair.certificate.verify(pair.certificate.publicKey)

        val unsigned = writeTestApk(temp.newFile("unsigned.apk"))
        val output = temp.newFile("signed.apk")
        ApkSigner.newApkSigner("Atelier Patch", pair).signApk(unsigned, output, 35)
        val certificates = ApkUtils.verifiedSigningCertificates(output, 35)
        assertArrayEquals(pair.certificate.encoded, certificates!!.single().encoded)
        // Verifying for API 26 yields the same single certificate.
        assertEquals(pair.certificate, ApkUtils.verifiedSigningCertificates(output, 26)!!.single())

        // Unsigned, altered after signing, or not an APK: nothing verified.
        assertNull(ApkUtils.verifiedSigningCertificates(unsigned, 35))
        // Inverts every bit of the byte at offset 40 of the signed file, so the signature no
        // longer matches.
        RandomAccessFile(output, "rw").use { it.seek(40); it.write(it.read() xor 0xFF) }
        assertNull(ApkUtils.verifiedSigningCertificates(output, 35))
        assertNull(ApkUtils.verifiedSigningCertificates(temp.newFile("empty.apk"), 35))
    }

    @Test
    fun readsAnImportedKeyPairFromAKeyStore() {
        val pair = ApkSigner.newPrivateKeyCertificatePair("Import", validUntil)
        val store = KeyStore.getInstance("PKCS12").apply {
            // load(null, null) creates an empty store in memory.
            load(null, null)
            setKeyEntry("key", pair.privateKey, "pass".toCharArray(), arrayOf(pair.certificate))
            setCertificateEntry("cert", pair.certificate)
        }
        val read = ApkSigner.readPrivateKeyCertificatePair(store, "key", "pass")
        assertArrayEquals(pair.privateKey.encoded, read.privateKey.encoded)
        assertEquals(pair.certificate, read.certificate)
        // An alias without a private key, missing or holding only a certificate, is refused.
        assertThrows(IllegalStateException::class.java) { ApkSigner.readPrivateKeyCertificatePair(store, "none", "pass") }
        assertThrows(IllegalStateException::class.java) { ApkSigner.readPrivateKeyCertificatePair(store, "cert", "pass") }
    }
}
