/*
 * Fetches one error report by id and parses the reply as a JSON object.
 */
package fr.selnora.atelier

import org.json.JSONObject

fun fetchErrorReport(relay: Relay, id: String): JSONObject = JSONObject(
    relay.request("/api/error-reports/$id"),
)
