/*
 * Turns automatic source sync on or off on an IO thread, puts a summary of any returned sync
 * object into notice, then reloads the sync state.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun setAutomaticSourceSync(
    relay: Relay,
    enabled: Boolean,
    notice: MutableState<String>,
    sync: MutableState<JSONObject?>
) {
    val result = withContext(Dispatchers.IO) { setSourceSyncEnabled(relay, enabled) }
    // If the response has no sync object, notice keeps its previous text.
    result.optJSONObject("sync")?.let { notice.value = sourcesScreenSyncSummary(it) }
    sync.value = withContext(Dispatchers.IO) { fetchSync(relay) }
}
