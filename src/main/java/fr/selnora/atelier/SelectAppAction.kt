package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONArray

internal class SelectAppAction(
    private val pkg: String?,
    private val relay: Relay,
    private val selectedApps: MutableState<List<String>>,
    private val status: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // pkg!! throws for a null pkg before the status message is set.
        selectApp(relay, selectedApps, pkg!!, true)
        status.value = "Mise à jour sélectionnée · confirmez son ajout avec le bouton fixe."
    }
}

/**
 * Adds [pkg] to the selection (after the apps chosen before it) or takes it out, and keeps the
 * selection for the next start.
 */
internal fun selectApp(relay: Relay, selectedApps: MutableState<List<String>>, pkg: String, selected: Boolean) {
    val current = selectedApps.value
    selectedApps.value = if (!selected) current - pkg else if (pkg in current) current else current + pkg
    relay.vault.set("selected_applications", JSONArray(selectedApps.value).toString())
}
