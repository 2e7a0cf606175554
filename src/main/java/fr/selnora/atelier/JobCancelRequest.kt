/*
 * Asks the relay to cancel a job by POSTing an empty JSON body.
 */
package fr.selnora.atelier

import org.json.JSONObject

internal suspend fun jobCancelRequest(relay: Relay, id: String): String =
    relay.request("/api/jobs/$id/cancel", "POST", JSONObject())
