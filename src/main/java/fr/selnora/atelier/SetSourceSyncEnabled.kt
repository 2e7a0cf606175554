/*
 * Posts the sync on/off flag to the relay on the IO dispatcher and returns its parsed JSON reply.
 */
package fr.selnora.atelier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun setSourceSyncEnabled(relay: Relay, enabled: Boolean): JSONObject = withContext(Dispatchers.IO) {
    JSONObject(relay.request("/api/sources/sync/settings", "POST", JSONObject().put("enabled", enabled)))
}
