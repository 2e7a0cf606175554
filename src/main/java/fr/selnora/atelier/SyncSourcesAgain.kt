package fr.selnora.atelier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun syncSourcesAgain(relay: Relay): JSONObject = withContext(Dispatchers.IO) {
    // Same request as loadSourcesSyncStatus; the response must parse as a JSON object.
    JSONObject(relay.request("/api/sources/sync"))
}
