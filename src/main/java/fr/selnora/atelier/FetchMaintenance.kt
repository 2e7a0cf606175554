/*
 * Fetches the sources maintenance data from the relay as one JSON object.
 */
package fr.selnora.atelier

import org.json.JSONObject

fun fetchMaintenance(relay: Relay): JSONObject =
    JSONObject(relay.request("/api/sources/maintenance"))
