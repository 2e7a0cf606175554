package fr.selnora.atelier

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun SourceFilterChip(sourceId: String, catalog: JSONObject, selected: Set<String>, onToggle: (Set<String>) -> Unit) {
    // Tapping toggles membership, passing a new set without the source if selected, otherwise with
    // it.
    AgentFilterChip(
        "patch.source.$sourceId",
        PatchDialogSourceName(catalog, sourceId),
        sourceId in selected,
        { onToggle(if (sourceId in selected) selected - sourceId else selected + sourceId) },
        { Text(PatchDialogSourceName(catalog, sourceId)) },
    )
}
