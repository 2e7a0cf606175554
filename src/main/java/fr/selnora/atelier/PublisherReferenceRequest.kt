/*
 * POSTs a package's certificates to the relay under certificates as a JSON array and returns the
 * raw response text.
 */
package fr.selnora.atelier

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun publisherReferenceRequest(relay: Relay, pkg: String, certs: List<String>): String =
    relay.request("/api/publishers/$pkg/reference", "POST", JSONObject().put("certificates", JSONArray(certs)))
