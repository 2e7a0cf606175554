package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Each restore reads exactly the keys its save writes. getValue throws if a key is missing, so
 * renaming a key on one side breaks state restoration.
 */
private val draftChoiceSaver = mapSaver(
    save = { choice: DraftChoice -> mapOf("name" to choice.name, "label" to choice.label) },
    restore = { map -> DraftChoice(map.getValue("name") as String, map.getValue("label") as String) },
)

private val draftPatchSourceSaver = mapSaver(
    save = { source: DraftPatchSource -> mapOf("name" to source.name, "label" to source.label, "draft" to source.draft) },
    restore = { map -> DraftPatchSource(map.getValue("name") as String, map.getValue("label") as String, map.getValue("draft") as Boolean) },
)

/**
 * The list fields go into saved state as they are, so their elements must be types the saved-state
 * mechanism can hold.
 */
private val draftPatchSaver = mapSaver(
    save = { patch: DraftPatch ->
        mapOf(
            "id" to patch.id,
            "name" to patch.name,
            "description" to patch.description,
            "sources" to patch.sources,
            "categories" to patch.categories,
            "extras" to patch.extras,
            "draft" to patch.draft,
            "supported" to patch.supported,
            "unsupportedReason" to patch.unsupportedReason,
            "options" to patch.options,
        )
    },
    restore = { map ->
        DraftPatch(
            id = map.getValue("id") as String,
            name = map.getValue("name") as String,
            description = map.getValue("description") as String,
            sources = map.getValue("sources") as List<*>,
            categories = map.getValue("categories") as List<*>,
            extras = map.getValue("extras") as List<*>,
            draft = map.getValue("draft") as Boolean,
            supported = map.getValue("supported") as Boolean,
            unsupportedReason = map.getValue("unsupportedReason") as String,
            options = map.getValue("options") as List<*>,
        )
    },
)

/**
 * The selected_patch_sources array wins whenever it is present, even when empty. Only when it is
 * missing does the pipe-joined selected_package_name apply. For example, "a|b||" gives sources a
 * and b, and a name not found in the known sources is labelled "Patchs locaux".
 */
private fun configuredPatchSources(config: JSONObject, sources: List<DraftChoice>): List<DraftPatchSource> {
    return config.optJSONArray("selected_patch_sources")
        ?.objects()
        ?.map { source -> DraftPatchSource(source.optString("name"), source.optString("label"), source.optBoolean("draft")) }
        ?: config.optString("selected_package_name")
            .split("|")
            .filter { it.isNotBlank() }
            .map { name -> DraftPatchSource(name, sources.firstOrNull { it.name == name }?.label ?: "Patchs locaux", draft = false) }
}

private fun antpatchPatches(patches: List<DraftChoice>): List<DraftPatch> {
    // This relies on positional arguments: these patches are never draft, always supported, and
    // have no unsupported reason.
    return patches.map { patch ->
        DraftPatch(
            patch.name,
            patch.label,
            patch.text("description"),
            patch.strings("patch_sources"),
            patch.strings("retained_categories"),
            patch.strings("retained_extras"),
            false,
            true,
            "",
            patch.objects("options"),
        )
    }
}

private fun devpatchPatches(result: JSONObject): List<DraftPatch> {
    val sources = result.optJSONArray("sources")?.objects().orEmpty()
    val unsupported = result.optJSONArray("unsupported")?.objects().orEmpty()
    return sources.flatMap { source ->
        val sourcePatches = source.optJSONArray("patches")?.objects().orEmpty()
        // The id falls back to the patch's index within its own source, so two sources can both
        // yield index-based ids without clashing, since the source name is part of the id.
        sourcePatches.mapIndexed { index, patch ->
            DraftPatch(
                id = "devpatch-${source.optString("source")}-${patch.optString("id", index.toString())}",
                name = patch.optString("name"),
                description = listOf(patch.optString("description"), patch.optString("compatible_version"))
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                sources = listOf(source.optString("source")),
                categories = patch.optJSONArray("tags")?.strings().orEmpty(),
                extras = emptyList(),
                draft = false,
                supported = true,
                unsupportedReason = "",
                options = patch.optJSONArray("options")?.objects() ?: emptyList(),
            )
        }
    } + unsupported.mapIndexed { index, item ->
        DraftPatch(
            id = "devpatch-unsupported-$index",
            name = item.optString("type"),
            description = item.optString("context"),
            sources = emptyList(),
            categories = emptyList(),
            extras = emptyList(),
            draft = false,
            supported = false,
            unsupportedReason = listOf(item.optString("version"), item.optString("reason")).filter { it.isNotBlank() }.joinToString(" · "),
            options = emptyList(),
        )
    }
}

/**
 * Body of the patch dialog: header with the app and its selected sources, patch search,
 * patch list, error and progress feedback, and the cancel / save actions.
 */
@Composable
private fun PatchDialogContent(
    draftKey: String,
    packageName: String,
    patches: List<DraftPatch>,
    busy: Boolean,
    sources: List<DraftChoice>,
    categories: List<DraftChoice>,
    coroutineScope: CoroutineScope,
    config: JSONObject,
    relay: Relay,
    extras: List<DraftChoice>,
    filterText: String,
    sourceNames: JSONObject,
    errorMessage: String,
    onDismiss: () -> Unit,
    title: String,
    selectedSources: MutableState<Set<String>>,
    search: MutableState<String>,
    selectedCategories: MutableState<*>,
    selectedPatches: MutableState<*>,
    patchOptions: MutableState<*>,
    saving: MutableState<Boolean>,
    localError: MutableState<String>,
    selectedExtras: MutableState<*>,
    draftName: MutableState<*>,
    draftNotes: MutableState<*>,
    loadingPatches: MutableState<*>,
    loadedPatches: MutableState<*>,
    expandedPatch: MutableState<*>,
    activeFilter: MutableState<*>,
    onSaved: (JSONObject) -> Unit,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(packageName, relay)
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                Text(
                    selectedSources.value.joinToString(" · ") { sourceName(sourceNames, it) },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Closing is disabled while busy, so the dialog cannot be dismissed in the middle of
            // an operation.
            AgentIconButton("patch.close", "Fermer la configuration", onDismiss, enabled = !busy) {
                Icon(Icons.Outlined.Close, contentDescription = null)
            }
        }
        AgentOutlinedTextField(
            id = "appconfiguration.outlinedtextfield.002",
            contentDescription = "Rechercher un patch",
            value = search.value,
            onValueChange = { search.value = it },
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            singleLine = true,
        )
        // The list takes the remaining height so the error text, progress bar and action buttons
        // stay on screen however many patches there are.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            patchDialogItems(
                packageName, sources, categories, extras, patches, busy, selectedSources, selectedCategories,
                selectedPatches, draftKey, coroutineScope, config, relay, patchOptions, saving, localError,
                selectedExtras, draftName, draftNotes, loadingPatches, loadedPatches, sourceNames, filterText,
                expandedPatch, search, activeFilter,
            )
        }
        // A local error takes precedence over the error passed in, and only one message is shown
        // at a time.
        if (localError.value.isNotEmpty() || errorMessage.isNotEmpty()) {
            Text(
                localError.value.ifEmpty { errorMessage },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            AgentTextButton("appconfiguration.textbutton.015", "Annuler", onDismiss, enabled = !busy) {
                Text("Annuler")
            }
            // Saving is also blocked while a save is already running, which prevents a second
            // draft save from a double tap.
            AgentButton(
                "appconfiguration.button.016",
                "Enregistrer le brouillon",
                {
                    savePatchDraft(
                        onSaved, localError, draftKey, config, selectedPatches, selectedExtras, selectedSources,
                        draftName, draftNotes, patchOptions,
                    )
                },
                enabled = !busy && !saving.value,
            ) {
                Text("Enregistrer le brouillon")
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun patchChoiceCard(
    patch: DraftPatch,
    selected: Boolean,
    sources: List<DraftChoice>,
    categories: List<DraftChoice>,
    extras: List<DraftChoice>,
    onClick: () -> Unit,
) {
    AgentCard(
        modifier = Modifier.fillMaxWidth(),
        id = "patch.select.${patch.id}",
        label = patch.name,
        enabled = true,
        selected = selected,
        action = onClick,
        containerColor = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(patch.name, style = MaterialTheme.typography.titleMedium)
                if (selected) {
                    Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            }
            // An empty description shows a placeholder, and long text is cut to three lines so
            // cards keep a bounded height.
            Text(
                patch.description.ifEmpty { "Aucune description fournie." },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // Only unsupported patches show this line, with the reason built from the version and
            // reason fields, which may be empty.
            if (!patch.supported) {
                Text(
                    "Non supporté par ${APP_VERSION} : ${patch.unsupportedReason}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Every chip on a card shares the same agent id prefix built from the patch id.
                // The choice list passed in is recomputed for each chip.
                patch.extras.forEach { AppChip("patchdetail-${patch.id}", extrasForPatch(listOf(patch), sources, categories, extras), Icons.Outlined.Tune, it, { null }) }
                patch.categories.forEach { AppChip("patchdetail-${patch.id}", categoriesForSources(sources, patch.sources.toSet(), categories + sourceCategories(sources)), Icons.Outlined.Category, it, { null }) }
                if (patch.draft) {
                    AppChip("patchdetail-${patch.id}", emptyList(), Icons.Outlined.Science, "Draft", { null })
                }
            }
        }
    }
}

private fun matchingText(value: String, query: String): Boolean {
    return value.contains(query, ignoreCase = true)
}

private fun matchingTexts(values: List<String>, query: String): Boolean {
    return values.any { matchingText(it, query) }
}

/**
 * All five checks are evaluated before any() runs, so nothing short-circuits. An empty query
 * matches every patch, because every string contains "".
 */
private fun matchingPatch(patch: DraftPatch, query: String, sources: List<DraftChoice>): Boolean {
    return listOf(
        matchingText(patch.name, query),
        matchingText(patch.description, query),
        matchingTexts(patchSourceLabels(patch, sources), query),
        matchingTexts(patch.categories, query),
        matchingTexts(patch.extras, query),
    ).any { it }
}

/**
 * Builds are ordered with "latest" last, and the rest by version compared as strings, so
 * lastOrNull takes "latest" whenever one exists. Among "1.9" and "1.10" alone, "1.9" wins because
 * the comparison is by character. An empty candidate list gives null, and so does an empty source
 * list.
 */
private fun adoptItem(item: DraftUpdateItem): DraftUpdateItem = item.copy(
    selectedBuild = item.buildCandidates.sortedWith(compareBy({ it.version == "latest" }, { it.version })).lastOrNull(),
    selectedSource = item.sources.maxByOrNull { it.size },
)

/**
 * This label appears in every "not supported" message on the patch cards.
 */
private val APP_VERSION = "Android MVP"
