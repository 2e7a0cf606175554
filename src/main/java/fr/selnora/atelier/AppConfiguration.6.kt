package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable private fun RecommendedSourcesRow(patches: List<JSONObject>, recommendedChecked: MutableState<Boolean>, chosenNames: MutableState<Set<String>>, chosenSources: MutableState<Set<String>>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The chip only flips the recommended flag and leaves the selection alone. Its label
        // counts the names currently chosen.
        AgentFilterChip("appconfiguration.filterchip.008", "Recommandés", isRecommendedChecked(recommendedChecked), { setRecommendedChecked(recommendedChecked, !isRecommendedChecked(recommendedChecked)) }, { Text("${selectedNames(chosenNames).size} choisis") })
        // Selects the default patches that belong to the chosen sources
        AgentTextButton("appconfiguration.textbutton.009", "Recommandés", { setSelectedNames(chosenNames, patches.filter { it.optBoolean("default") && it.optString("source_id", "official") in selectedSourceIds(chosenSources) }.map { it.getString("name") }.toSet()) }) { Text("Recommandés") }
        // This empties the chosen names only. Chosen sources stay as they are.
        AgentTextButton("appconfiguration.textbutton.010", "Effacer", { setSelectedNames(chosenNames, emptySet()) }) { Text("Effacer") }
    }
}

private fun applyPatch(packageName: String, app: JSONObject, selectedNames: MutableState<Set<String>>, selectedVersion: MutableState<String>, extraArgs: MutableState<String>, enableDebugging: MutableState<Boolean>, force: MutableState<Boolean>, selectedSources: MutableState<Set<String>>, errorMessage: MutableState<String>, onApply: (Map<String, Any?>) -> Unit) {
    // The old error is cleared first, so a success leaves none behind. Any exception from building
    // the body or from onApply is shown instead, with "Options invalides" when it has no message.
    try { setErrorMessage(errorMessage, ""); onApply(patchDialogBody(packageName, app, selectedNames, selectedVersion, extraArgs, enableDebugging, force, selectedSources)) } catch (e: Exception) { setErrorMessage(errorMessage, e.message ?: "Options invalides") }
}

@Composable private fun AutomaticVersionItem(selectedVersion: MutableState<String>, dialogOpen: MutableState<Boolean>) {
    // An empty version string stands for automatic, meaning the latest compatible version.
    // Choosing it also closes the dialog.
    AgentTextButton("appconfiguration.textbutton.017", "Automatique · dernière compatible", { setSelectedVersion(selectedVersion, ""); setDialogOpen(dialogOpen, false) }) { Text("Automatique · dernière compatible") }
}

@Composable private fun PatchDialogContent(selectedVersion: MutableState<String>, dialogOpen: MutableState<Boolean>, versions: MutableState<List<JSONObject>>) {
    // The height is capped at 480dp, so a long version list scrolls inside the dialog.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
        item { AutomaticVersionItem(selectedVersion, dialogOpen) }
        // Keys come from getString("version"), so an entry without a version throws. Duplicate
        // versions break the list's unique-key rule.
        items(versions.value, key = { it.getString("version") }) { item ->
            VersionItem(item.versionSummary(), selectedVersion.value == item.optString("version"), { setSelectedVersion(selectedVersion, item.optString("version")); setDialogOpen(dialogOpen, false) }, selectedVersion)
        }
    }
}

@Composable private fun PatchDialogCloseButton(dialogOpen: MutableState<Boolean>) {
    AgentTextButton("appconfiguration.textbutton.019", "Fermer", { setDialogOpen(dialogOpen, false) }) { Text("Fermer") }
}
