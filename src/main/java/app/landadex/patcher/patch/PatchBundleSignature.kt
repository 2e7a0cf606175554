package app.landadex.patcher.patch

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * The signature of a patch bundle, stored in the archive comment so that it stays a valid zip file.
 *
 * The signed message is the magic followed by the SHA-256 digest of the archive up to the comment,
 * with the comment length field replaced by zeros.
 */
object PatchBundleSignature {
    private const val MAGIC = "LandadexSig1"
    private const val MAX_COMMENT_SIZE = 65535
    private const val EOCD_SIZE = 22
    private const val EOCD_SIGNATURE = 0x06054B50

    private val encoder = Base64.getEncoder()
    private val decoder = Base64.getDecoder()

    /**
     * Signs a patch bundle file with the given private key.
     *
     * @param file The patch bundle file.
     * @param privateKey The Ed25519 private key, base64 encoded.
     *
     * @return The public key, base64 encoded.
     */
    fun sign(file: File, privateKey: String): String = RandomAccessFile(file, "rw").use { archive ->
        val signingKey = Ed25519PrivateKeyParameters(decoder.decode(privateKey.trim()))
        val publicKey = encoder.encodeToString(signingKey.generatePublicKey().encoded)

        val commentOffset = commentOffset(archive)
        // Only an archive with an empty comment is accepted, since its comment then starts at the
        // end of the file. A signed archive has a non-empty comment, so it is refused.
        require(commentOffset != null && commentOffset == archive.length()) {
            "$file is already signed or not a zip archive"
        }

        val signer = Ed25519Signer().apply {
            init(true, signingKey)
            val message = message(archive, archive.length())
            update(message, 0, message.size)
        }

        // The length is a 16-bit little-endian number.
        val comment = "$MAGIC $publicKey ${encoder.encodeToString(signer.generateSignature())}"
            .toByteArray(Charsets.US_ASCII)
        // This overwrites the empty comment's length field, which is the last two bytes of the
        // file, then appends the comment. A 32-byte key and a 64-byte signature give 12 + 1 + 44 +
        // 1 + 88 = 146 bytes, written as 0x92 0x00.
        archive.seek(archive.length() - 2)
        archive.write(comment.size and 0xFF)
        archive.write(comment.size shr 8)
        archive.write(comment)

        publicKey
    }

    /**
     * Verifies the signature of a patch bundle file.
     *
     * @param file The patch bundle file.
     *
     * @return The public key, base64 encoded, or null if the file is unsigned.
     *
     * @throws SecurityException If the file declares a signature header, yet the header
     * or the key it contains is malformed, or if the signature does not match its content.
     */
    fun verify(file: File): String? = RandomAccessFile(file, "r").use { archive ->
        val commentOffset = commentOffset(archive) ?: return null

        // The comment fits in the 16-bit length field, so its size fits an Int.
        val commentBytes = ByteArray((archive.length() - commentOffset).toInt())
        archive.seek(commentOffset)
        archive.readFully(commentBytes)
        val comment = commentBytes.toString(Charsets.US_ASCII)

        // A comment without the magic means the file is unsigned, not invalid.
        if (!comment.startsWith("$MAGIC ")) return null

        val fields = comment.split(' ')
        val publicKey: Ed25519PublicKeyParameters
        val signature: ByteArray
        try {
            // A wrong field count and undecodable base64 both throw IllegalArgumentException and
            // are reported as malformed.
            require(fields.size == 3)
            publicKey = Ed25519PublicKeyParameters(decoder.decode(fields[1]))
            signature = decoder.decode(fields[2])
        } catch (_: IllegalArgumentException) {
            throw SecurityException("The signature of the patch bundle $file is malformed")
        }

        val verifier = Ed25519Signer().apply {
            init(false/*Verify*/, publicKey)
            val message = message(archive, commentOffset)
            update(message, 0, message.size)
        }

        if (!verifier.verifySignature(signature)) {
            throw SecurityException("The signature of the patch bundle $file does not match its content")
        }

        fields[1]
    }

    /**
     * Human-readable fingerprint of a public key: the first 8 bytes of its SHA-256 digest
     * in hex, in groups of four characters.
     */
    fun fingerprint(publicKey: String) = MessageDigest.getInstance("SHA-256")
        .digest(decoder.decode(publicKey))
        .take(8).joinToString("") { "%02x".format(it) }
        .chunked(4).joinToString(" ")

    private fun message(archive: RandomAccessFile, commentOffset: Long) = MessageDigest
        .getInstance("SHA-256")
        .apply {
            archive.seek(0)
            val buffer = ByteArray(65536)
            // The two length bytes are left out here and replaced by zeros below, so the digest is
            // the same before and after the comment is written.
            var remaining = commentOffset - 2 // Exclude the length field.
            while (remaining > 0) {
                val read = archive.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read < 0) break
                update(buffer, 0, read)
                remaining -= read
            }
            update(ByteArray(2)) // The length field is fixed.
        }
        .let { MAGIC.toByteArray(Charsets.US_ASCII) + it.digest() }

    /**
     * The offset at which the comment of the archive starts, or null if no end of central
     * directory record is found.
     */
    private fun commentOffset(archive: RandomAccessFile): Long? {
        if (archive.length() < EOCD_SIZE) return null

        val searchLength = minOf(archive.length(), (EOCD_SIZE + MAX_COMMENT_SIZE).toLong()).toInt()
        val search = ByteArray(searchLength)
        val searchOffset = archive.length() - search.size
        archive.seek(searchOffset)
        archive.readFully(search)

        // Scans back from the last position an end record could start. A match counts only if its
        // comment length reaches exactly to the end of the file, which skips stray signature bytes
        // inside data or a comment.
        for (i in search.size - EOCD_SIZE downTo 0) {
            if (search.readUnsignedLe(i, 4) != EOCD_SIGNATURE) continue

            val length = search.readUnsignedLe(i + 20, 2)
            if (length == search.size - i - EOCD_SIZE) return searchOffset + i + EOCD_SIZE
        }

        return null
    }

    private fun ByteArray.readUnsignedLe(offset: Int, size: Int) = (0..<size).fold(0) { value, i ->
        value or (this[offset + i].toInt() and 0xFF shl (i * 8))
    }
}
