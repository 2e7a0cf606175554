package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Row of the patch dialog that combines several sources, and the handler
// that runs when its switch is toggled. It uses these members declared elsewhere:
//   internal fun patchDialogLambda9(state: MutableState<Set<String>>): Set<String>
//   internal fun patchDialogLambda12(state: MutableState<Boolean>): Boolean
//   internal fun patchDialogLambda13(state: MutableState<Boolean>, z: Boolean)
//   internal fun patchDialogLambda15(state: MutableState<Set<String>>): Set<String>
//   internal fun patchDialogLambda10(state: MutableState<Set<String>>, set: Set<String>)
//   internal fun patchDialogLambda16(state: MutableState<Set<String>>, set: Set<String>)
@Composable
private fun LazyItemScope.patchDialogCombineRow(
    order: List<String>,
    packs: JSONObject,
    sourceFilesRoot: String,
    combineSources: MutableState<Boolean>,
    selectedPrimary: MutableState<Set<String>>,
    orderByPrimary: MutableState<Set<String>>
) {
    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Combiner plusieurs sources", modifier = Modifier.weight(1f))
            val checked = patchDialogLambda12(combineSources)
            // Keyed on sourceFilesRoot so the fallback primary used when switching off follows the
            // current root.
            val onCheckedChange = remember(sourceFilesRoot) {
                { enabled: Boolean ->
                    patchDialogLambda13(combineSources, enabled)
                    // Only switching off prunes state; switching on leaves the selections as they
                    // are.
                    if (!enabled) {
                        // Keep a single primary source and only the ordered refs that belong to it
                        val base = patchDialogLambda9(selectedPrimary).firstOrNull() ?: sourceFilesRoot
                        // Falls back to sourceFilesRoot when no primary is selected, so exactly
                        // one primary always remains.
                        patchDialogLambda10(selectedPrimary, setOf(base))
                        // A ref with no "::" counts as belonging to "official": "mods::fr" is kept
                        // only when base is "mods", and plain "fr" only when base is "official".
                        patchDialogLambda16(
                            orderByPrimary,
                            patchDialogLambda15(orderByPrimary).filter { it.substringBefore("::", "official") == base }.toSet()
                        )
                    }
                }
            }
            AgentSwitch("appconfiguration.switch.005", "Combiner plusieurs sources", checked, onCheckedChange, Modifier.semantics { contentDescription = "Combiner plusieurs sources" })
        }
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The pack id is the text after the last "::", lowercased: "mods::FR" gives "fr".
            items(order) { ref ->
                val packId = ref.substringAfterLast("::").lowercase()
                // Each click adds or removes the ref; a set holds a ref at most once.
                FilterChip(
                    selected = ref in orderByPrimary.value,
                    onClick = {
                        orderByPrimary.value = if (ref in orderByPrimary.value) orderByPrimary.value - ref else orderByPrimary.value + ref
                    }, label = {
                        Column {
                            // Shows the pack's name from packs, or the id itself when packs has no
                            // entry for it.
                            Text(packs.optString(packId, packId), maxLines = 1)
                            Text(packId, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    })
            }
        }
    }
}
