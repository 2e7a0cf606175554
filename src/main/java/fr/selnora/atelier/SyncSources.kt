/*
 * Reads the source sync status from the relay, and runs a sync whose result becomes the notice
 * before the sync state is fetched again.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun loadSourcesSyncStatus(relay: Relay): JSONObject = withContext(Dispatchers.IO) {
    JSONObject(relay.request("/api/sources/sync"))
}

suspend fun syncSources(
    relay: Relay,
    notice: MutableState<String>,
    sync: MutableState<JSONObject?>
) {
    val result = withContext(Dispatchers.IO) { postSync(relay) }
    // If postSync throws, neither the notice nor the sync state changes.
    notice.value = sourcesScreenSyncSummary(result)
    sync.value = withContext(Dispatchers.IO) { fetchSync(relay) }
}
