package fr.selnora.atelier

import org.json.JSONArray
import org.json.JSONObject

/** Archive des sources via le relais et renvoie sa réponse. */
fun archiveSources(relay: Relay, ids: List<String>): JSONObject = JSONObject(
    relay.request("/api/sources/archive", "POST", JSONObject().put("ids", JSONArray(ids))),
)
