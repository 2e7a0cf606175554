package fr.selnora.atelier

import androidx.compose.runtime.MutableState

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
