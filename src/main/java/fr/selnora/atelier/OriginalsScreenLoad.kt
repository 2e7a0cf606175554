/*
 * Requests /api/originals/needed through the relay, parses the body as a JSON array, and converts
 * it with objects().
 */
package fr.selnora.atelier

import org.json.JSONArray

suspend fun loadOriginals(relay: Relay) =
	(JSONArray(relay.request("/api/originals/needed"))).objects()
