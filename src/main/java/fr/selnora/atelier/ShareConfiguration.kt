package fr.selnora.atelier

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shares the current managed preferences as a configuration, POSTing them to the
 * relay. A failure is reported on [error], and the in-flight flag is always cleared.
 */
suspend fun shareConfiguration(
    relay: Relay,
    ctx: Context,
    sharing: MutableState<Boolean>,
    error: MutableState<String>,
    shared: MutableState<JSONObject?>,
) {
    // Clears any earlier message so only this attempt's failure is shown.
    sharing.value = true; error.value = ""
    try {
        val prefs = JSONObject()
        for (k in listOf("hours", "background_mode", "auto_diagnostics", "bubble")) prefs.put(k, relay.vault.get(k))
        prefs.put("theme", Appearance.get(ctx, "theme", "system")).put("dynamic", Appearance.get(ctx, "dynamic", "true"))
        // The request runs on the IO dispatcher, and shared is assigned only when the response
        // parses, so a failure keeps the previous value.
        shared.value = withContext(Dispatchers.IO) {
            JSONObject(
                relay.request(
                    "/api/configurations", "POST",
                    JSONObject().put("name", "Configuration de ${Build.MODEL}").put("preferences", prefs)
                )
            )
        }
    } catch (ex: Exception) {
        // Exceptions without a message still show text.
        error.value = ex.message ?: "Partage indisponible"
    } finally {
        sharing.value = false
    }
}
