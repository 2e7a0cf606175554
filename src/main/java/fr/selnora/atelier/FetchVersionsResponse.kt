/*
 * Fetches a package's version list over the relay and parses the reply as a JSON object.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun fetchVersionsResponse(
    relay: Relay,
    pkg: String,
    channel: MutableState<String>,
): JSONObject {
    // The channel state is read at call time.
    val path = "/api/catalog/$pkg/versions?patch_channel=${channel.value}"
    return JSONObject(relay.request(path))
}
