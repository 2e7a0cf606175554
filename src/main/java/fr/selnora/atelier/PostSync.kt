/*
 * POSTs an empty JSON object to the sync endpoint and parses the reply.
 */
package fr.selnora.atelier

import org.json.JSONObject

fun postSync(relay: Relay): JSONObject =
    JSONObject(relay.request("/api/sources/sync", method = "POST", body = JSONObject()))
