package fr.selnora.atelier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun syncSources(relay: Relay): JSONObject = withContext(Dispatchers.IO) {
    // Called with the path only, no method or body; the response must parse as a JSON object.
    val result = JSONObject(relay.request("/api/sources/sync"))
    result
}
