/*
 * Renders one patch row from its JSON: a checkbox that reports the patch name through onSelect,
 * beside a column of display name, source name, description, an optional-patch notice, category
 * and an options card. The checked state and variant flow through to PatchOptionsCard, which
 * reports variant changes via onVariant.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun PatchItem(item: JSONObject, checked: Boolean, variant: String, catalog: JSONObject, onSelect: (String) -> Unit, onVariant: (String) -> Unit) {
    // getString throws when "name" is missing; name is the id sent to onSelect and used in the
    // tags.
    val name = item.getString("name")
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        // The label falls back to name when displayName is absent.
        AgentCheckbox("patch.select.$name", item.optString("displayName", name), checked, { onSelect(name) },
            Modifier.semantics { testTag = "patch item checkbox $name" })
        // weight(1f) gives the text column all width left beside the checkbox.
        Column(Modifier.weight(1f)) {
            Text(item.optString("displayName", name), fontWeight = FontWeight.Bold)
            // Items without source_id are shown as the "official" source.
            Text(PatchDialogSourceName(catalog, item.optString("source_id", "official")), style = MaterialTheme.typography.labelSmall)
            Text(item.optString("description"), style = MaterialTheme.typography.bodySmall)
            // optBoolean yields false when "default" is missing, so such items also get the
            // notice.
            if (!item.optBoolean("default")) Text("Facultatif · non activé par défaut par la source", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
            // optString returns the text "null" for a JSON null value
            item.optString("category").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
            PatchOptionsCard(item, variant, checked, onVariant)
        }
    }
}
