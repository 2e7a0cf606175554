/*
 * Creates or loads a private key with its X.509 certificate and wraps the pair in a Signer that
 * writes signed APK copies through apksig. newPrivateKeyCertificatePair generates the pair and
 * readPrivateKeyCertificatePair reads it from a KeyStore entry. newApkSigner then builds the
 * signer config once, under the given name.
 */
package app.landadex.patcher.apk

import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** Signs APKs (v1 to v3 schemes, through apksig) with one key and its certificate. */
object ApkSigner {
    class PrivateKeyCertificatePair(val privateKey: PrivateKey, val certificate: X509Certificate)

    /**
     * The config is kept and reused, so every signApk call signs with the same key and
     * certificate.
     */
    class Signer internal constructor(private val config: com.android.apksig.ApkSigner.SignerConfig) {
        /** Writes [output], the [input] APK signed for devices from [sdk] on. */
        fun signApk(input: File, output: File, sdk: Int) {
            com.android.apksig.ApkSigner.Builder(listOf(config))
                .setInputApk(input)
                .setOutputApk(output)
                .setMinSdkVersion(sdk)
                .build()
                .sign()
        }
    }

    fun newApkSigner(name: String, pair: PrivateKeyCertificatePair) =
        Signer(com.android.apksig.ApkSigner.SignerConfig.Builder(name, pair.privateKey, listOf(pair.certificate)).build())

    /** A new RSA 2048 key with a self-signed certificate for [commonName], valid until [validUntil]. */
    fun newPrivateKeyCertificatePair(commonName: String, validUntil: Date): PrivateKeyCertificatePair {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=$commonName")
        // Issuer and subject are the same name, so the certificate is self-signed. The serial is a
        // random non-negative number below 2^64, and validity starts at the current time.
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger(64, SecureRandom()), Date(), validUntil, name, keys.public,
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        return PrivateKeyCertificatePair(keys.private, JcaX509CertificateConverter().getCertificate(holder))
    }

    /**
     * If the alias has no private key, this ends in error. If the alias has no certificate, the
     * cast to X509Certificate throws.
     */
    fun readPrivateKeyCertificatePair(keyStore: KeyStore, alias: String, keyPassword: String) = PrivateKeyCertificatePair(
        keyStore.getKey(alias, keyPassword.toCharArray()) as? PrivateKey ?: error("Aucune clé privée pour l’alias $alias"),
        keyStore.getCertificate(alias) as X509Certificate,
    )
}
