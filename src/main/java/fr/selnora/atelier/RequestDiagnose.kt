/*
 * POSTs an empty body to a report's diagnose endpoint and parses the JSON reply.
 */
package fr.selnora.atelier

import org.json.JSONObject

fun requestDiagnose(relay: Relay, id: String): JSONObject = JSONObject(
    relay.request("/api/error-reports/$id/diagnose", "POST", JSONObject()),
)
