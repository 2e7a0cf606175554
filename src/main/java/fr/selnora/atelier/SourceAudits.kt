/*
 * Fetches the source audits from the relay on the IO dispatcher; the response must parse as a JSON
 * array.
 */
package fr.selnora.atelier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun sourceAudits(relay: Relay) = withContext(Dispatchers.IO) {
    JSONArray(relay.request("/api/source-audits")).objects()
}
