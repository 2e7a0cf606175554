/*
 * Reads pending markers from the relay's vault and only ever raises UI state, never clearing it.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun checkPendingLinks(
    relay: Relay,
    showConfiguration: MutableState<Boolean>,
    actionLink: MutableState<JSONObject?>,
) {
    if (relay.vault.get("configuration_pending").isNotEmpty()) {
        showConfiguration.value = true
    }
    // An empty stored value means no pending action; otherwise it must parse as JSON.
    val pending = relay.vault.get("action_pending").ifEmpty { null }
    if (pending != null) actionLink.value = JSONObject(pending)
}
