/*
 * Reads the current source sync state from the relay as a JSON object.
 */
package fr.selnora.atelier

import org.json.JSONObject

fun fetchSync(relay: Relay): JSONObject = JSONObject(relay.request("/api/sources/sync"))
