/*
 * POSTs an empty JSON body to cancel d's "id", returning the raw reply.
 */
package fr.selnora.atelier

import org.json.JSONObject

fun requestCancel(relay: Relay, d: JSONObject): String = relay.request(
    "/api/diagnostics/${d.getString("id")}/cancel",
    "POST",
    JSONObject(),
)
