package app.landadex.patcher.apk

import com.android.apksig.ApkSigner as ApksigSigner
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator

/**
 * Signs APKs with a key and its certificate, through apksig.
 */
class ApkSigner private constructor(private val signerConfig: ApksigSigner.SignerConfig) {
    /**
     * Signs [input] into [output] with the signature schemes that Android [sdkVersion] and later
     * verify.
     */
    fun signApk(input: File, output: File, sdkVersion: Int) {
        ApksigSigner.Builder(listOf(signerConfig))
            .setInputApk(input)
            .setOutputApk(output)
            .setMinSdkVersion(sdkVersion)
            .build()
            .sign()
    }

    /**
     * A private key and the certificate of its public key.
     */
    class PrivateKeyCertificatePair(val privateKey: PrivateKey, val certificate: X509Certificate)

    companion object {
        fun newApkSigner(signerName: String, pair: PrivateKeyCertificatePair) = ApkSigner(
            ApksigSigner.SignerConfig.Builder(signerName, pair.privateKey, listOf(pair.certificate)).build()
        )

        /**
         * Generates an RSA key and a self-signed certificate for [commonName], valid from now
         * until [validUntil].
         */
        fun newPrivateKeyCertificatePair(commonName: String, validUntil: Date): PrivateKeyCertificatePair {
            val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val name = X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, commonName).build()
            val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(BigInteger(64, SecureRandom()).setBit(63)))
                setSignature(algorithm)
                setIssuer(name)
                setSubject(name)
                setStartDate(Time(Date()))
                setEndDate(Time(validUntil))
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.public.encoded))
            }.generateTBSCertificate()
            val signature = Signature.getInstance("SHA256withRSA").run {
                initSign(keyPair.private)
                update(tbs.getEncoded(ASN1Encoding.DER))
                sign()
            }
            val encoded = DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).getEncoded(ASN1Encoding.DER)
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(encoded.inputStream()) as X509Certificate
            return PrivateKeyCertificatePair(keyPair.private, certificate)
        }

        /**
         * Reads the private key and certificate stored under [alias] in a loaded [keyStore].
         *
         * @throws KeyStoreException When the alias holds no private key with a certificate.
         */
        fun readPrivateKeyCertificatePair(keyStore: KeyStore, alias: String, keyPassword: String) =
            PrivateKeyCertificatePair(
                keyStore.getKey(alias, keyPassword.toCharArray()) as? PrivateKey
                    ?: throw KeyStoreException("No private key under the alias $alias"),
                keyStore.getCertificate(alias) as? X509Certificate
                    ?: throw KeyStoreException("No X.509 certificate under the alias $alias")
            )
    }
}
