/*
 * Sends a join request to the relay with the server state's current value.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState

internal suspend fun joinServer(relay: Relay, token: String, server: MutableState<String>) {
    relay.join(token, server.value)
}
