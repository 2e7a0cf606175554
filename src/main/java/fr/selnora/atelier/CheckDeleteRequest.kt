/*
 * Sends a DELETE to the relay's /api/check path and returns the String the relay gives back.
 */
package fr.selnora.atelier

class CheckDeleteRequest(
    private val relay: Relay
) {
    fun run(): String = relay.request("/api/check", "DELETE")
}
