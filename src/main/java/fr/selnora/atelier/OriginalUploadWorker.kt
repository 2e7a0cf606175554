/*
 * Background job that retries queued original uploads, sorted by file name, which begins with the
 * millisecond stamp. Each .json entry pairs with a .bin file of the same stem, and the pair is
 * deleted once it is uploaded, refused, unreadable or incomplete. If any entry fails transiently
 * while under a week old, the run asks WorkManager to retry with backoff.
 */
package fr.selnora.atelier

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import fr.selnora.shared.Journal
import java.io.File
import org.json.JSONObject

/**
 * Renvoie les originaux mis de côté quand le réseau a manqué.
 */

class OriginalUploadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Set to false by any entry kept for a later attempt.
        var stable = true
        val files = OriginalUploads.folder(ctx)
            .listFiles { f -> f.extension == "json" }
            ?.sortedBy { it.name }
        for (meta in files.orEmpty()) {
            val info = runCatching { JSONObject(meta.readText()) }.getOrNull()
            val blob = File(meta.parentFile, meta.nameWithoutExtension + ".bin")
            if (info == null || !blob.exists()) { meta.delete(); blob.delete(); continue }
            try {
                Relay(ctx).uploadOriginal(info.getString("package"), info.getString("version"), Uri.fromFile(blob))
                Journal.record("info", "original_upload", "${info.optString("name")} ${info.optString("version")} importé")
                meta.delete(); blob.delete()
            } catch (e: Exception) {
                // For example, an entry queued eight days ago that hits an IOException is logged
                // and dropped rather than kept.
                if (OriginalUploads.transient(e) && System.currentTimeMillis() - info.optLong("queued") < 7 * 24 * 3600_000L) {
                    stable = false // on réessaiera au prochain réseau
                } else {
                    Journal.record("warning", "original_upload", "${info.optString("name")} refusé : ${e.message ?: ""}")
                    meta.delete(); blob.delete()
                }
            }
        }
        return if (stable) Result.success() else Result.retry()
    }
}
