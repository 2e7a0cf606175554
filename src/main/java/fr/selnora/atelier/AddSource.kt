/*
 * Sends the trimmed locator to the relay on the IO dispatcher, then clears the input and posts a
 * confirmation notice.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun addSource(
    relay: Relay,
    locatorDelegate: MutableState<String>,
    noticeDelegate: MutableState<String?>,
) {
    withContext(Dispatchers.IO) {
        relay.request("/api/sources", "POST", JSONObject().put("locator", locatorDelegate.value.trim()))
    }
    // Skipped if the request throws, so a failure keeps the typed locator.
    locatorDelegate.value = ""
    noticeDelegate.value = "Source ajoutée. Lecture du dépôt en cours."
}
