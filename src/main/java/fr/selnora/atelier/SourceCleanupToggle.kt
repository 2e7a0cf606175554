/*
 * Adds or removes a source's id in the shared archive selection set when its toggle changes.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Ajoute ou retire la source choisie à la sélection d'archivage. */
class SourceCleanupToggle(
    private val source: JSONObject,
    private val cleanupSelectedDelegate: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        // A repeated add or remove leaves the set unchanged; getString throws when the source has
        // no "id".
        cleanupSelectedDelegate.value =
            if (selected) cleanupSelectedDelegate.value + source.getString("id")
            else cleanupSelectedDelegate.value - source.getString("id")
    }
}
