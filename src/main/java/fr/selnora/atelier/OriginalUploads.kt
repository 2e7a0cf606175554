package fr.selnora.atelier

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Imports mis en attente quand le réseau a manqué : le fichier attend dans un
 * dossier et toute la file repart au prochain réseau.
 */
object OriginalUploads {
    private const val WORK = "original-uploads"

    fun folder(ctx: Context): File = File(ctx.filesDir, "originals-pending").apply { mkdirs() }

    /** Panne passagère : erreur d'entrée/sortie ou réponse serveur 5xx. */
    fun transient(e: Throwable): Boolean =
        e is IOException || (e.message ?: "").let { it.contains("HTTP 5") || it.contains("Serveur HTTP 50") }

    fun queue(ctx: Context, pkg: String, version: String, name: String, file: File) {
        // The millisecond prefix keeps queue order by name. The package name is reduced to
        // filename-safe characters.
        val stamp = "${System.currentTimeMillis()}-${pkg.replace(Regex("[^A-Za-z0-9._]"), "_")}"
        val blob = File(folder(ctx), "$stamp.bin")
        // renameTo can fail, for example across filesystems. The fallback is to copy, then delete
        // the source.
        if (!file.renameTo(blob)) { file.copyTo(blob, overwrite = true); file.delete() }
        // The metadata is written after its blob, so every .json file has its .bin file beside it.
        File(folder(ctx), "$stamp.json").writeText(JSONObject()
            .put("package", pkg).put("version", version).put("name", name)
            .put("queued", System.currentTimeMillis()).toString())
        schedule(ctx)
    }

    /**
     * Counts one entry per queued import.
     */
    fun pending(ctx: Context): Int =
        folder(ctx).listFiles { f -> f.extension == "json" }?.size ?: 0

    /** Unique : un nouvel envoi suit celui déjà prévu ou en cours. */
    fun schedule(ctx: Context) {
        val work = OneTimeWorkRequest.Builder(OriginalUploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // A run already going may have listed the folder before this new file, so another run
        // follows it.
        WorkManager.getInstance(ctx).enqueueUniqueWork(WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, work)
    }
}
