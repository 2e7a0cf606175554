/*
 * Copies a prepared, signed APK from the app's private ready folder into a document tree the user
 * picked, after checking it against the SHA-256 in its preparation record. The folder and the
 * automatic flag come from Vault. An earlier export is reused only if it is in the same folder and
 * still has the same hash. Otherwise a new document is created and its copy verified. Its URI is
 * then written back to the ready JSON.
 */
package fr.selnora.atelier

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.net.toUri
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

internal object ApkExports {
    fun folder(ctx: Context) = Vault(ctx).get("apk_export_folder")
    /**
     * Automatic export needs both a chosen folder and the flag set to "true"; a flag without a
     * folder counts as off.
     */
    fun automatic(ctx: Context) = folder(ctx).isNotBlank() && Vault(ctx).get("apk_export_auto", "false") == "true"
    fun label(ctx: Context) = runCatching {
        // Shows the last path segment of the tree's document id; if the stored text is not a tree
        // URI, the fixed label is used instead.
        DocumentsContract.getTreeDocumentId(folder(ctx).toUri()).substringAfterLast('/')
    }.getOrDefault("Dossier des APK")

    private fun hash(ctx: Context, uri: Uri): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 256 KiB chunks so the document is not loaded whole into memory.
        ctx.contentResolver.openInputStream(uri)!!.use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, two digits per byte, the same form as the apk_sha256 string it is
        // compared with.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun save(ctx: Context, id: String): Uri {
        val meta = ReadyUpdates.detail(ctx, id) ?: error("Fiche de préparation absente.")
        val apk = File(ctx.filesDir, "ready/$id.apk")
        // The private copy must exist and match the recorded hash before anything is written
        // outside the app.
        check(apk.isFile && sha(apk) == meta.optString("apk_sha256")) {
            "L’APK signé doit être récupéré et vérifié avant sa sauvegarde."
        }
        val folderText = folder(ctx)
        check(folderText.isNotBlank()) { "Choisissez d’abord le dossier des APK." }
        // An earlier export is returned as is only if it went into the current folder and still
        // hashes to the recorded value; a read failure counts as a mismatch.
        meta.optString("export_uri").takeIf {
            it.isNotBlank() && meta.optString("export_folder") == folderText && runCatching {
                hash(ctx, it.toUri()) == meta.optString("apk_sha256")
            }.getOrDefault(false)
        }?.let { return it.toUri() }

        val tree = folderText.toUri()
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val source = meta.optString("source_package").ifBlank { meta.getString("package") }
        val catalog = runCatching { JSONObject(Vault(ctx).get("catalog")) }.getOrNull()
        val appName = catalog?.optJSONObject("apps")?.optJSONObject(source)?.optString("name")
            ?.takeIf { it.isNotBlank() } ?: source.substringAfterLast('.')
        // For example, name Foo, version 1.2 and an id starting abcdef12 give Foo_1.2_abcdef12.
        // Each run of characters other than letters, digits, dot, underscore and dash becomes one
        // underscore, and the stem is cut to 150 characters.
        val stem = "${appName}_${meta.optString("version")}_${id.take(8)}"
            .replace(Regex("[^\\p{L}\\p{N}._-]+"), "_").take(150)
        val document = DocumentsContract.createDocument(
            ctx.contentResolver, parent, "application/vnd.android.package-archive", "$stem.apk"
        ) ?: error("Android n’a pas pu créer le fichier dans ce dossier.")
        try {
            ctx.contentResolver.openOutputStream(document, "w")!!.use { output ->
                apk.inputStream().use { it.copyTo(output, 256 * 1024) }
            }
            check(hash(ctx, document) == meta.getString("apk_sha256")) { "La copie de l’APK est incomplète." }
        } catch (error: Exception) {
            // A failed or incomplete copy is deleted so no broken APK stays in the folder, then
            // the original error is rethrown.
            runCatching { DocumentsContract.deleteDocument(ctx.contentResolver, document) }
            throw error
        }
        // Recording the URI and folder is what lets the next call take the reuse path above.
        meta.put("export_uri", document.toString()).put("export_folder", folderText)
            .put("exported_at", System.currentTimeMillis())
        File(ctx.filesDir, "ready/$id.json").writeText(meta.toString())
        return document
    }
}
