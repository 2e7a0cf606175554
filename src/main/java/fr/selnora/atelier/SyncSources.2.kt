package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun syncSources(
    relay: Relay,
    notice: MutableState<String>,
    sync: MutableState<JSONObject?>
) {
    val result = withContext(Dispatchers.IO) { postSync(relay) }
    // The notice is always replaced, built from the whole response.
    notice.value = syncSummary(result)
    // Refetched only after the POST has returned.
    sync.value = withContext(Dispatchers.IO) { fetchSync(relay) }
}
