package fr.selnora.atelier

import org.json.JSONObject

/** Recommande une source via le relais. */
fun recommendSource(relay: Relay, audit: JSONObject) {
    // The slug forms the path, and the POST carries an empty object.
    relay.request("/api/sources/recommended/${audit.optString("slug")}", "POST", JSONObject())
}
