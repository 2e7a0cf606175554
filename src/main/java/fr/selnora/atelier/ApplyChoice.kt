package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Applies [a]'s plan token for [row]'s package to [choices] and re-inspects, under
 * the [busy] flag. On failure the previous choices are restored and the message is
 * shown on [error].
 */
suspend fun applyChoice(
    row: JSONObject, a: JSONObject,
    busy: MutableState<Boolean>, error: MutableState<String>,
    choices: MutableState<JSONObject>, relay: Relay,
    code: MutableState<String>, preview: MutableState<JSONObject?>,
) {
    busy.value = true; error.value = ""
    // Copied by re-parsing, so the rollback snapshot stays independent of later changes.
    val previous = JSONObject(choices.value.toString())
    try {
        val updated = JSONObject(choices.value.toString()).put(row.getString("package"), a.getString("token"))
        // Assigned before inspecting, which is handed choices and so sees the new token.
        choices.value = updated
        inspectConfiguration(relay, code, choices, preview)
    } catch (e: Exception) {
        choices.value = previous; error.value = e.message ?: "Adaptation indisponible"
    } finally {
        busy.value = false
    }
}
