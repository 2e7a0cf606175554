/*
 * Draws one row of a version list as a clickable card. Both the card and its radio button write
 * this row's version into the shared selected state, and the radio shows as checked when that
 * state equals the version. The lines under the version come from optional JSON fields, with
 * French fallback text when they are missing.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Every row shares items and selected. Because selected holds a version string, two rows with the
 * same version show as selected together.
 */
private class VersionFirstDialogItemContent(
    private val items: List<JSONObject>,
    private val selected: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // getString throws a JSONException when the entry has no version field, so every item must
        // carry one.
        val version = item.getString("version")
        // Keying remember on version keeps the same lambda across recompositions and makes a new
        // one only when this row's version changes.
        val onSelect = remember(version) { { selected.value = version } }
        OutlinedCard(onClick = onSelect) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(10.dp),
            ) {
                val onRadioSelect = remember(version) { { selected.value = version } }
                AgentRadioButton("version.choice.$version", version, selected.value == version, onRadioSelect)
                Column(Modifier.weight(1f)) {
                    Text(version, fontWeight = FontWeight.Bold)
                    Text(
                        when {
                            item.optBoolean("candidate") ->
                                item.optString("candidate_label", "Fournie · compatibilité des patchs à vérifier")
                            item.optString("compatibility_status") == "reported" ->
                                "Alternative signalée · à valider avec vos patchs"
                            item.optBoolean("isExperimental") -> "Expérimentale"
                            else -> "Compatibilité déclarée"
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // With no minSdk field, the line reads Android API 26+.
                    val minSdk = item.optInt("minSdk", 26)
                    val abis = item.optJSONArray("abis")?.strings()?.joinToString()
                        ?: "Architecture vérifiée au téléchargement"
                    Text("Android API $minSdk+ · $abis", style = MaterialTheme.typography.labelSmall)
                    // Blank descriptions and the literal text null are dropped, so no empty line
                    // is drawn.
                    item.optString("description").takeIf { it.isNotBlank() && it != "null" }?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
