/*
 * Posts every given locator as one JSON array to the relay's batch sources endpoint and parses the
 * reply as a JSON object.
 */
package fr.selnora.atelier

import org.json.JSONArray
import org.json.JSONObject

suspend fun batchSourceRequest(relay: Relay, locators: List<String>): JSONObject =
    JSONObject(
        relay.request(
            "/api/sources/batch",
            "POST",
            JSONObject().put("locators", JSONArray(locators)),
        ),
    )
