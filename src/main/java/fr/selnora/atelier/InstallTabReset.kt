package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState

/**
 * Revient au premier onglet quand l’onglet d’installation est masqué alors qu’il est sélectionné.
 */
class InstallTabReset(
    private val installTabVisible: Boolean,
    private val tab: MutableIntState,
) {
    fun run() {
        // This only acts when the hidden install tab, index 4, is selected.
        if (!installTabVisible && tab.intValue == 4) tab.intValue = 0
    }
}
