/*
 * Fetches the archived sources from the relay and parses the reply as a JSON array.
 */
package fr.selnora.atelier

import org.json.JSONArray
import org.json.JSONObject

fun fetchArchived(relay: Relay): List<JSONObject> =
    JSONArray(relay.request("/api/sources/archived")).objects()
