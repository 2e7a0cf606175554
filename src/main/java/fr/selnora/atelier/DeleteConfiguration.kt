package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Deletes a shared configuration, and clears [shared] once the call succeeds.
 * Errors are reported on [error] and swallowed.
 */
suspend fun deleteConfiguration(
    relay: Relay,
    j: JSONObject,
    shared: MutableState<JSONObject?>,
    error: MutableState<String>,
) {
    runCatching {
        // A missing id throws inside runCatching, so it reaches error like a failed request, and
        // shared keeps its value.
        withContext(Dispatchers.IO) { relay.request("/api/configurations/${j.getString("id")}", "DELETE") }
    }.onSuccess {
        shared.value = null
    }.onFailure { error.value = it.message ?: "" }
}
