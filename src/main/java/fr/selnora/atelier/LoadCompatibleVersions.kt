/*
 * Posts a compatibility request for a package and returns the reply's version entries as JSON
 * objects.
 */
package fr.selnora.atelier

import org.json.JSONObject

internal suspend fun loadCompatibleVersions(
    relay: Relay,
    pkg: String,
    request: JSONObject,
): List<JSONObject> {
    val json = JSONObject(
        relay.request(
            path = "/api/catalog/$pkg/compatibility",
            method = "POST",
            body = request,
        ),
    )
    // getJSONArray throws if the key is absent.
    return json.getJSONArray("versions").objects()
}
