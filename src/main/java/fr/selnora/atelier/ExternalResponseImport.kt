/*
 * Streams a GeckoView response into the app cache, then has the server verify it as the original,
 * both on IO threads. A transient failure during verification moves the file into the pending
 * upload queue and still counts as success, so both outcomes finish the activity with RESULT_OK.
 * Any other error shows a refusal in messageState, and importingState is cleared whatever happens.
 */
package fr.selnora.atelier

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mozilla.geckoview.WebResponse

internal suspend fun importExternalResponse(
    activity: OriginalBrowserActivity,
    name: String,
    version: String,
    fileName: String,
    response: WebResponse,
    messageState: MutableState<String>,
    pkg: String,
    importingState: MutableState<Boolean>,
) {
    try {
        // Download errors, including an empty body, fall through to the outer catch and are shown
        // as a refusal.
        val file = withContext(Dispatchers.IO) { downloadFile(activity, fileName, response, messageState) }
        messageState.value = "Vérification par le serveur (éditeur, build, architecture)…"
        try {
            withContext(Dispatchers.IO) { verifyFile(activity, pkg, version, file) }
            file.delete()
            Toast.makeText(activity, "$name $version importé et vérifié.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Verification errors that are not transient are rethrown so the outer catch reports
            // them, and the file stays in the cache.
            if (OriginalUploads.transient(e)) {
                withContext(Dispatchers.IO) { OriginalUploads.queue(activity, pkg, version, name, file) }
                Toast.makeText(
                    activity,
                    "$name $version téléchargé · import en attente du réseau, il partira tout seul.",
                    Toast.LENGTH_LONG,
                ).show()
            } else throw e
        }
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    } catch (e: Exception) {
        messageState.value =
            "Refusé : ${e.message ?: "fichier invalide"}. Essayez une autre variante ou le site suivant."
    } finally {
        // Cleared in finally, so success, queuing and refusal all end the importing state.
        importingState.value = false
    }
}

/** Streams the response into the cache, the size so far in [message]. */
private fun downloadFile(activity: OriginalBrowserActivity, fileName: String, response: WebResponse, message: MutableState<String>): File {
    val body = response.body ?: throw IOException("réponse vide")
    // Characters other than letters, digits, dot, underscore and hyphen become underscores, so "my
    // app.apk" is saved as "my_app.apk" under cache/originals.
    val file = File(activity.cacheDir, "originals").apply { mkdirs() }.resolve(fileName.replace(Regex("[^A-Za-z0-9._-]"), "_"))
    body.use { input ->
        file.outputStream().use { output ->
            val buffer = ByteArray(1 shl 16)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                total += read
                // Integer division shows whole mebibytes, so 3,500,000 bytes read so far displays
                // as 3 Mo.
                message.value = "Téléchargement de $fileName… ${total / 1_048_576} Mo"
            }
        }
    }
    return file
}

/** The server checks the file (publisher, build, architecture) and keeps it as the original. */
private fun verifyFile(activity: Context, pkg: String, version: String, file: File) =
    Relay(activity).uploadOriginal(pkg, version, Uri.fromFile(file))
