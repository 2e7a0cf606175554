/*
 * Stores settings and an APK signing key in private shared preferences, each value encrypted with
 * AES-GCM under a key kept in the Android Keystore. Writes go through encrypt, which puts the
 * cipher's IV in front of the ciphertext and Base64-encodes both; reads go through decrypt, which
 * splits them apart again. The wrapping key and a cache of decrypted values live in the companion
 * object, so every instance shares them. The signing key and certificate are saved as one JSON
 * entry, written by generate or importKey and read back by pair.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import app.landadex.patcher.apk.ApkSigner
import app.landadex.patcher.apk.ApkSigner.PrivateKeyCertificatePair

import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject

// Secrets are encrypted at rest with an AndroidKeyStore AES-GCM wrapping key.
// Stored values are Base64(iv + ciphertext).
class Vault(val ctx: Context) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("atelier", Context.MODE_PRIVATE)

    /**
     * Uses the key held in the shared field when set; otherwise loads it from the Keystore under
     * the fixed alias, or creates it on first use, then stores it in the field.
     */
    private fun key(): SecretKey = wrappingKey ?: run {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(WRAP_ALIAS)) {
            store.getKey(WRAP_ALIAS, null) as SecretKey
        } else {
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
            )
            // The key allows only GCM with no padding, which matches the cipher string used by
            // encrypt and decrypt.
            val spec = KeyGenParameterSpec.Builder(
                WRAP_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
            generator.init(spec)
            generator.generateKey()
        }
    }.also { wrappingKey = it }

    private fun encrypt(value: String): String {
        // No IV is passed, so the provider picks a new one on each call; it is read back from
        // cipher.iv.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key())
        }
        val enc = cipher.doFinal(value.toByteArray())
        return Base64.encodeToString(cipher.iv + enc, Base64.NO_WRAP)
    }

    private fun decrypt(value: String): String {
        val raw = Base64.decode(value, Base64.NO_WRAP)
        // The first 12 bytes are the IV that encrypt put in front; the rest is ciphertext plus the
        // 128-bit tag, which doFinal checks and throws on mismatch.
        val iv = raw.copyOfRange(0, 12)
        val enc = raw.copyOfRange(12, raw.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        }
        return String(cipher.doFinal(enc))
    }

    fun set(name: String, value: String) {
        val enc = encrypt(value)
        // The cache entry pairs the value with its new ciphertext, so the next get can use it
        // without decrypting.
        decoded[name] = enc to value
        prefs.edit().putString(name, enc).apply()
    }

    /**
     * Returns [name] decrypted, or [fallback] when it's absent. Decrypted values
     * are memoized against the ciphertext they came from, so repeat reads don't
     * re-enter the Keystore.
     */
    fun get(name: String, fallback: String = ""): String {
        val encoded = prefs.getString(name, null) ?: return fallback
        // A cached value is used only when its ciphertext equals the stored one; entries rewritten
        // without updating the cache, as setSession does, are decrypted again.
        decoded[name]?.takeIf { it.first == encoded }?.let { return it.second }
        return decrypt(encoded).also { decoded[name] = encoded to it }
    }

    fun credentials(): Pair<String, String> {
        // Missing entries fall back to the default server and an empty token.
        return get("server", "https://server.example") to get("token")
    }

    fun setSession(server: String, token: String, device: String) {
        // All three entries go through one editor and commit synchronously; commit returns false
        // on a failed write, and check turns that into an IllegalStateException.
        val committed = prefs.edit()
            .putString("server", encrypt(server))
            .putString("token", encrypt(token))
            .putString("device", encrypt(device))
            .commit()
        check(committed) { "Association impossible à enregistrer" }
    }

    /**
     * Decrypts the signing entry, so a Keystore or tag failure is thrown here rather than
     * returning false.
     */
    fun hasKey(): Boolean = get("signing").isNotEmpty()

    private fun save(pair: PrivateKeyCertificatePair) {
        // The algorithm name is stored next to the encoded key because pair needs it to choose the
        // KeyFactory.
        val json = JSONObject()
            .put("key", Base64.encodeToString(pair.privateKey.encoded, Base64.NO_WRAP))
            .put("cert", Base64.encodeToString(pair.certificate.encoded, Base64.NO_WRAP))
            .put("algorithm", pair.privateKey.algorithm)
            .toString()
        set("signing", json)
    }

    fun generate() {
        check(!hasKey()) { "Une clé existe déjà." }
        // The expiry is 30 years ahead: 30 × 365 × 86,400,000 ms ≈ 9.46 × 10^11 ms, which is why
        // the Long literal is used, since the product would overflow Int.
        save(
            ApkSigner.newPrivateKeyCertificatePair(
                "Atelier Patch",
                Date(System.currentTimeMillis() + 30L * 365 * 86_400_000)
            )
        )
    }

    fun importKey(bytes: ByteArray, alias: String, storePassword: String, keyPassword: String) {
        var failure: Exception? = null
        // The first format that loads and yields the alias is saved and returns. BKS is given the
        // Bouncy Castle provider explicitly. If all three formats fail, only the last exception
        // becomes the cause.
        for (type in listOf("BKS", "PKCS12", "JKS")) {
            try {
                val store = if (type == "BKS") KeyStore.getInstance(type, BouncyCastleProvider())
                else KeyStore.getInstance(type)
                store.load(ByteArrayInputStream(bytes), storePassword.toCharArray())
                save(ApkSigner.readPrivateKeyCertificatePair(store, alias, keyPassword))
                return
            } catch (e: Exception) {
                failure = e
            }
        }
        throw IllegalArgumentException(
            "Clé illisible : vérifiez son format, alias et mots de passe.", failure
        )
    }

    fun pair(): PrivateKeyCertificatePair {
        check(hasKey()) { "Importez votre clé Landadex ou créez une clé dans Réglages." }
        // Reverses save: the key bytes are decoded as PKCS#8 and the certificate as X.509.
        val json = JSONObject(get("signing"))
        val factory = KeyFactory.getInstance(json.getString("algorithm"))
        val key = factory.generatePrivate(
            PKCS8EncodedKeySpec(Base64.decode(json.getString("key"), Base64.NO_WRAP))
        )
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(
                ByteArrayInputStream(Base64.decode(json.getString("cert"), Base64.NO_WRAP))
            ) as X509Certificate
        return PrivateKeyCertificatePair(key, cert)
    }

    /**
     * An empty string means there is no key; otherwise this is sha of the encoded certificate
     * bytes.
     */
    fun certificate(): String = if (hasKey()) sha(pair().certificate.encoded) else ""

    companion object {
        private const val WRAP_ALIAS = "atelier-wrap"

        /**
         * Volatile so a key stored by one thread is visible to the others.
         */
        @Volatile
        private var wrappingKey: SecretKey? = null

        // Decrypted values keyed by name, paired with the ciphertext they came from.
        private val decoded = ConcurrentHashMap<String, Pair<String, String>>()
    }
}
