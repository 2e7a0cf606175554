/*
 * Sends the stored JSON body as a POST to the support-batches path through the relay, returning
 * the reply parsed as JSON.
 */
package fr.selnora.atelier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class SubmitApplicationsResult(private val relay: Relay, private val body: JSONObject) {
    suspend operator fun invoke(): JSONObject = withContext(Dispatchers.IO) {
        // The JSONObject constructor throws a JSONException if the reply text is not a JSON
        // object.
        JSONObject(relay.request("/api/support-batches", "POST", body))
    }
}
