/*
 * Sends a draft's patch choices to the catalog compatibility endpoint on the IO dispatcher, then
 * checks any pinned version against the versions in the answer. Only after that does it save the
 * draft, clear the editor and post a confirmation. A failed request or an incompatible pin throws
 * before anything is stored.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApplyCompatibilityDraft(
    private val body: JSONObject,
    private val pkg: String,
    private val relay: Relay,
    private val drafts: MutableState<JSONObject>,
    private val selectedApps: MutableState<List<String>>,
    private val editing: MutableState<String>,
    private val status: MutableState<String>,
) {
    suspend fun run() {
        val compatibility = withContext(Dispatchers.IO) {
            JSONObject(relay.request("/api/catalog/$pkg/compatibility", "POST", body))
        }
        // optString yields "null" for a JSON null, so a null, missing or blank pin all count as no
        // pin and skip the check.
        val pin = body.optString("version_pin").takeUnless { it == "null" || it.isBlank() }
        if (pin != null && compatibility.getJSONArray("versions").objects().none { it.optString("version") == pin }) {
            error("Cette version n’est pas compatible avec tous les patchs choisis.")
        }
        saveDraft(relay, drafts, selectedApps, pkg, body)
        editing.value = ""
        status.value = "Brouillon enregistré · confirmez l’ajout avec le bouton fixe."
    }
}

/**
 * Keeps [body] as [pkg]'s draft, kept for the next start until the batch is added, and selects the
 * app for that batch.
 */
internal fun saveDraft(relay: Relay, drafts: MutableState<JSONObject>, selectedApps: MutableState<List<String>>, pkg: String, body: JSONObject) {
    // Re-parses into a new object, so the state receives a new instance rather than a mutated copy
    // of the old one.
    drafts.value = JSONObject(drafts.value.toString()).put(pkg, body)
    relay.vault.set("application_drafts", drafts.value.toString())
    selectApp(relay, selectedApps, pkg, true)
}
