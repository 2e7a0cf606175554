package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Lazy list body of the patch dialog: clone patch, removed patches, patches to review, the settings card,
// the version notice, the experimental card, the patch options, the filtered patch list, the experimental
// switch and the JSON options.
private fun LazyListScope.patchDialogContent(
    patchPackage: String,
    removedPatches: List<JSONObject>,
    toReview: List<String>,
    chooserSources: List<Source>,
    sourcePatches: List<JSONObject>,
    locked: Boolean,
    sourceIdsState: MutableState<Set<String>>,
    hasMultipleSourcesState: MutableState<Boolean>,
    selectedNamesState: MutableState<Set<String>>,
    sourceLabel: String,
    scope: CoroutineScope,
    sourceInfo: JSONObject,
    relay: Relay,
    settingsStateA: MutableState<Any?>,
    settingsStateB: MutableState<Any?>,
    settingsStateC: MutableState<Any?>,
    jsonOptionsState: MutableState<String>,
    experimentalVersionsState: MutableState<Boolean>,
    experimentalDetailState: MutableState<Any?>,
    settingsStateD: MutableState<Any?>,
    settingsStateE: MutableState<Any?>,
    versionInfo: JSONObject,
    versionLabel: String,
    onlyChosenState: MutableState<Boolean>,
    searchState: MutableState<String>,
    showJsonOptionsState: MutableState<Boolean>
) {
    // This item appears only for this package. It shows either the clone button or a notice
    // explaining that no Clone patch is available.
    if (patchPackage == "com.instagram.android") item {
        // The match on displayName ignores case. If several sources declare a Clone patch, the
        // first one in sourcePatches wins.
        val clone = sourcePatches.firstOrNull { patch -> patch.optString("displayName").equals("Clone", true) }
        if (clone != null) {
            // The click adds the clone's source (default "official") and its name by set union.
            // Repeated clicks leave both sets unchanged. The multi-source flag is recomputed from
            // the updated source set.
            AgentOutlinedButton(id = "patch.instagram.clone",
                label = "Ajouter le patch Clone à la sélection",
                onClick = {
                    val cloneSource = clone.optString("source_id", "official")
                    sourceIdsState.value = sourceIdsState.value + cloneSource
                    hasMultipleSourcesState.value = sourceIdsState.value.size > 1
                    val toggledChosen = selectedNamesState.value + clone.getString("name")
                    selectedNamesState.value = toggledChosen
                }, enabled = !locked) { Text(cloneButtonLabel(clone, selectedNamesState)) }
            Text("Le clone conserve l’Instagram installé et ses données. Un nouveau package aura ses propres données. Les compatibilités des sources restent vérifiées.", style = MaterialTheme.typography.bodySmall)
        } else Text("Aucun patch Clone déclaré pour cette version dans les sources disponibles. Choisissez une version compatible avec une source qui le propose ; aucun renommage artificiel ne sera appliqué.", style = MaterialTheme.typography.bodySmall) }

    if (removedPatches.isNotEmpty()) item {
        OutlinedCard { Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Patchs retirés de la source", style = MaterialTheme.typography.titleSmall)
            Text("Leurs anciens choix et options restent conservés dans l’historique. Ils ne seront pas préparés.",
                style = MaterialTheme.typography.bodySmall)
            removedPatches.forEach { removed ->
                val removedName = removed.optString("old_name")
                // Names are shown without the prefix before "::". A name without "::" is shown
                // whole.
                Text(removedName.substringAfter("::"), style = MaterialTheme.typography.bodyMedium)
                // A candidate is offered only when some current source patch has exactly that
                // name. A missing "candidates" array gives no replacements.
                val replacements = (removed.optJSONArray("candidates")?.strings() ?: emptyList())
                    .filter { candidate -> sourcePatches.any { patch -> patch.optString("name") == candidate } }
                if (replacements.isNotEmpty()) {
                    Text("Remplacement possible à vérifier :", style = MaterialTheme.typography.bodySmall)
                    // Each replacement's source is the text before "::", or "official" when there
                    // is no separator. For example, "beta::Foo" activates "beta" and selects
                    // "beta::Foo".
                    replacements.forEach { replacement ->
                        AgentOutlinedButton(id = "patch.replacement.$replacement",
                            label = "Choisir ${replacement.substringAfter("::")}",
                            onClick = {
                                val replacementSource = replacement.substringBefore("::", "official")
                                sourceIdsState.value = sourceIdsState.value + replacementSource
                                hasMultipleSourcesState.value = sourceIdsState.value.size > 1
                                selectedNamesState.value = selectedNamesState.value + replacement
                            }) {
                            Text(replacement.substringAfter("::"))
                        }
                    }
                }
            }
        } }
    }

    if (toReview.isNotEmpty()) item {
        OutlinedCard { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Choix à revoir dans cette source ou cette version", style = MaterialTheme.typography.titleSmall)
            Text(toReview.joinToString("\n") { name -> name.substringAfter("::") }, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // This hint appears only when "Force system font" needs review and the current source
            // offers a patch named exactly "Custom font".
            if ("Force system font" in toReview && sourcePatches.any { it.optString("name") == "Custom font" }) Text("La publication officielle remplace Force system font par Custom font, qui inclut la police système et les polices personnalisées. Choisissez ce nouveau patch si vous le souhaitez.", style = MaterialTheme.typography.bodySmall)
            Text("Ces patchs ne conviennent pas à la version ou à la source actuellement choisie. Vérifiez la version avant d’enregistrer.", style = MaterialTheme.typography.bodySmall)
        } }
    }

    item { OutlinedCard {
        sourceSettingsCard(patchPackage, locked, sourceLabel, scope, sourceInfo, relay, settingsStateA, settingsStateB, settingsStateC, selectedNamesState, jsonOptionsState, sourceIdsState, experimentalVersionsState, experimentalDetailState, settingsStateD, settingsStateE)
    } }
    // The version notice is shown only when more than one source can be chosen.
    if (chooserSources.size > 1) item { versionNoticeItem(chooserSources, versionInfo, versionLabel, hasMultipleSourcesState, sourceIdsState, selectedNamesState) }
    item { OutlinedCard { experimentalCard(locked, experimentalDetailState) } }

    item { patchOptionsItem(sourcePatches, onlyChosenState, selectedNamesState, sourceIdsState) }

    // A patch is listed only when its source (default "official") is active, when it is selected
    // or "only chosen" is off, and when the search text appears, ignoring case, in its displayName
    // (falling back to name) or its description. An empty search matches every patch, because
    // contains("") is true. A patch without "name" throws a JSONException here.
    val filteredPatches = sourcePatches.filter { patch -> sourceIdsState.value.contains(patch.optString("source_id", "official")) && (!onlyChosenState.value || selectedNamesState.value.contains(patch.getString("name"))) && (patch.optString("displayName", patch.getString("name")).contains(searchState.value, true) || patch.optString("description").contains(searchState.value, true)) }
    // Keys must be unique among the filtered patches, because Compose rejects duplicate keys in a
    // lazy list.
    items(items = filteredPatches, key = { patch -> patch.getString("name") }) { patch ->
        patchListItem(patch, selectedNamesState, versionInfo, jsonOptionsState)
    }
    item { Row(verticalAlignment = Alignment.CenterVertically) {
        val experimentalSemantic = "Versions expérimentales"
        AgentSwitch(id = "appconfiguration.switch.012",
            label = experimentalSemantic,
            checked = experimentalVersionsState.value,
            onCheckedChange = { experimentalVersionsState.value = it },
            modifier = Modifier.semantics { contentDescription = experimentalSemantic })
        Text("Versions expérimentales")
    } }
    item {
        AgentTextButton(id = "appconfiguration.textbutton.013", label = "Options JSON par nom de patch", onClick = { showJsonOptionsState.value = !showJsonOptionsState.value }) { Text(if (showJsonOptionsState.value) "Masquer les options JSON avancées" else "Options JSON avancées") }
        // The field is shown only while toggled on. Edits are stored as raw text and not parsed
        // here.
        if (showJsonOptionsState.value) AgentOutlinedTextField(id = "appconfiguration.outlinedtextfield.014",
            contentDescription = "Options JSON par nom de patch",
            enabled = true,
            value = jsonOptionsState.value,
            onValueChange = { jsonOptionsState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Options JSON par nom de patch") },
            minLines = 3)
    }
    item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    } }
}
