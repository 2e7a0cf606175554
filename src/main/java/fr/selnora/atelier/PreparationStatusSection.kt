/*
 * Shows the package's preparation status as two or three lines of text, built from its profile,
 * the settings and the shared drafts map.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class PreparationStatusSection(
    private val profile: JSONObject?,
    private val settings: JSONObject,
    private val pkg: String,
    private val savedProfile: JSONObject?,
    private val draftsState: MutableState<JSONObject>,
) {
    @Composable
    operator fun invoke(receiver: ColumnScope) {
        // A null profile shows the setup prompt; otherwise the count comes from the "selection"
        // array, e.g. three entries give "3 patchs sélectionnés". getJSONArray throws if that key
        // is missing.
        Text(if (profile == null) "Configuration requise" else profile.getJSONArray("selection").length().toString() + " patchs sélectionnés", style = MaterialTheme.typography.bodyMedium)
        // Only the exact mode "vps" picks the remote wording; a missing mode reads as "" and falls
        // to the phone wording.
        Text(if (settings.optString("mode") == "vps") "Préparation sur le VPS · signature conservée sur le téléphone" else "Préparation sur le téléphone · signature locale", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A pending draft wins over a saved profile; with neither, no third line is drawn.
        if (draftsState.value.has(pkg)) {
            Text("Brouillon · aucun traitement lancé", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        } else if (savedProfile != null) {
            Text("Application prise en charge", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
    }
}
