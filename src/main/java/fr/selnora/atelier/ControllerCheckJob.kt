/*
 * Fetches the controller manifest into Compose state and reports the outcome in message; checking
 * is cleared in finally, so it returns to false after success or any Exception.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun controllerCheckJob(context: Context, manifest: MutableState<JSONObject?>, message: MutableState<String>, checking: MutableState<Boolean>) {
    try {
        manifest.value = controllerManifestFetch(context)
        message.value = "Versions vérifiées."
    } catch (error: Exception) {
        message.value = "Vérification impossible : ${error.localizedMessage ?: "réseau indisponible"}"
    } finally {
        checking.value = false
    }
}
