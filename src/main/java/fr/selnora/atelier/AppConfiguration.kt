/*
 * Builds the two configuration dialogs for one app in Compose. The first dialog fetches the
 * versions offered for a package and a patch channel. The second lets the user choose patch
 * sources, patches and their options, then turns those choices into a profile JSON body. Catalog
 * and profile arrive as JSONObjects. Remembered MutableState holders are created in
 * VersionFirstDialog and PatchDialog, then passed down through PatchDialogSurface and
 * PatchDialogSurfaceContent, often typed as MutableState<*>, into the lazy-list builders, which
 * cast them back. Patch references take the form "source::name"; a reference without "::" counts
 * as belonging to "official". Saving goes through savePatchDraft into PatchDialogBody, which
 * rejects an empty selection and keeps only the options and sources tied to selected patches.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the profile body that is both saved and sent when compatible versions are requested. It
 * reads only its arguments, so callers decide which state feeds each field. Any failure is thrown:
 * an empty selection, or options text that is not a JSON object. Every caller wraps the call in
 * try/catch and shows the message.
 */
private fun PatchDialogBody(
    channel: String, profile: JSONObject?,
    selected: Set<String>, optionsJson: String, selectedSources: Set<String>,
    experimental: Boolean, autoNewPatches: Boolean,
    versionPin: String
): JSONObject {
    // error() throws IllegalStateException with this message. savePatchDraft, applyPatch and
    // PatchDialogLoadVersions catch it and show it as their error text, so nothing is saved or
    // fetched.
    if (selected.isEmpty()) error("Choisissez au moins un patch.")
    // Throws JSONException when the advanced options text is not a JSON object, for example "[1]"
    // or "{". The keys of this object are expected to be patch names.
    val chosenOptions = JSONObject(optionsJson)
    // Options of patches that are not selected are dropped. With options {"A":{…},"C":{…}} and
    // selection {A, B}, the result is {"A":{…}}; B gets no entry because it has none.
    val patchOptions = JSONObject().also { out ->
        selected.forEach { key -> if (chosenOptions.has(key)) out.put(key, chosenOptions.get(key)) }
    }
    // Keep only the sources that still provide at least one selected patch.
    val ids = JSONArray(
        selectedSources.filter { sourceId -> selected.any { it.substringBefore("::", "official") == sourceId } }
    )
    // The selection is sorted, so equal sets always give the same array whatever their iteration
    // order. enabled is written as true every time. auto_patch is false when there is no profile,
    // that is, for an app not configured yet. A blank version pin is written as JSON null rather
    // than as an empty string.
    return JSONObject()
        .put("source_ids", ids)
        .put("selection", JSONArray(selected.sorted()))
        .put("options", patchOptions)
        .put("experimental", experimental)
        .put("enabled", true)
        .put("patch_channel", channel)
        .put("auto_new_patches", autoNewPatches)
        .put("auto_patch", if (profile != null) profile.flag("auto_patch", true) else false)
        .put("version_pin", versionPin.ifBlank { JSONObject.NULL })
}

/**
 * Resolves a source id to a display name. "official" gets a fixed label without reading config.
 * Any other id is matched against the objects of config's "sources" array, and the first match
 * supplies the name. The id itself is returned only when the array is absent or no entry matches.
 * A matching entry with no "name" key yields "", because optString never returns null and so the
 * elvis branch is not reached.
 */
fun PatchDialogSourceName(
    config: JSONObject,
    id: String
): String {
    if (id == "official") return "Landadex officiel"
    return config.optJSONArray("sources")?.objects()?.firstOrNull {
        it.optString("id") == id
    }?.optString("name") ?: id
}

/**
 * Fetches the versions compatible with the current choices, without blocking composition. The
 * coroutine sets the loading flag, clears the previous error, builds a request from the current
 * state values, runs the lookup on the IO dispatcher and then shows the list. Its error text and
 * loading flag are the ones the dialog renders, so this function owns both for the length of the
 * request.
 */
private fun PatchDialogLoadVersions(
    scope: CoroutineScope,
    loadingVersions: MutableState<Boolean>,
    dialogError: MutableState<String>,
    initialChannel: String,
    profile: JSONObject?,
    selected: MutableState<Set<String>>,
    optionsJson: MutableState<String>,
    selectedSources: MutableState<Set<String>>,
    experimental: MutableState<Boolean>,
    autoNewPatches: MutableState<Boolean>,
    versionPin: MutableState<String>,
    relay: Relay,
    packageName: String,
    versions: MutableState<List<JSONObject>>,
    showVersions: MutableState<Boolean>
) {
    scope.launch {
        loadingVersions.value = true
        dialogError.value = ""
        try {
            // The request is built from the state values as they are when the coroutine runs, and
            // initialChannel is used as the patch channel. If PatchDialogBody throws, for example
            // on an empty selection, the network call is skipped and the message goes to
            // dialogError.
            val request = PatchDialogBody(
                initialChannel, profile, selected.value,
                optionsJson.value, selectedSources.value, experimental.value, autoNewPatches.value, versionPin.value
            )
            // The lookup runs on Dispatchers.IO, and the result is assigned back on the launching
            // context. versions is filled before showVersions is raised, so the list is never
            // shown empty because of ordering.
            versions.value = withContext(Dispatchers.IO) { loadCompatibleVersions(relay, packageName, request) }
            showVersions.value = true
        } catch (e: Exception) {
            // An exception without a message falls back to a generic French text, so the error
            // line is never blank after a failure.
            dialogError.value = e.message ?: "Versions indisponibles"
        } finally {
            // The loading flag is reset in finally, so it drops back on success, on failure and on
            // cancellation alike.
            loadingVersions.value = false
        }
    }
}

/**
 * Draws the patch dialog's full-screen surface with an 8dp margin and forwards every argument
 * unchanged. The states are typed MutableState<*>, and PatchDialogSurfaceContent casts them back
 * by position. Their order here must therefore match that function's casts; otherwise a
 * ClassCastException is raised during composition.
 */
@Composable
internal fun PatchDialogSurface(
    channel: String,
    packageName: String,
    patches: List<*>,
    busy: Boolean,
    categories: List<*>,
    sources: List<*>,
    scope: CoroutineScope,
    profile: JSONObject?,
    relay: Relay,
    extras: List<*>,
    versionLabel: String,
    catalog: JSONObject?,
    error: String,
    onDismiss: () -> Unit,
    title: String,
    selectedSources: MutableState<*>,
    search: MutableState<*>,
    combined: MutableState<*>,
    selectedNames: MutableState<*>,
    optionsJson: MutableState<*>,
    saving: MutableState<*>,
    localError: MutableState<*>,
    experimental: MutableState<*>,
    versionPin: MutableState<*>,
    autoNewPatches: MutableState<*>,
    recommended: MutableState<*>,
    sourcePatches: MutableState<*>,
    showOptionsJson: MutableState<*>,
    onlyChosen: MutableState<*>,
    onResult: (Any?) -> Unit,
) {
    // fillMaxSize works together with usePlatformDefaultWidth = false in PatchDialog, so the
    // surface takes the whole window less the padding.
    Surface(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        shape = MaterialTheme.shapes.extraLarge
    ) {
        PatchDialogSurfaceContent(
            channel, packageName, patches, busy, categories, sources, scope, profile, relay, extras,
            versionLabel, catalog, error, onDismiss, title, selectedSources, search, combined, selectedNames,
            optionsJson, saving, localError, experimental, versionPin, autoNewPatches, recommended,
            sourcePatches, showOptionsJson, onlyChosen, onResult
        )
    }
}

/**
 * Savers for rememberSaveable. Each one turns a draft model into a map of simple values and back.
 * The keys in save and restore must match, because getValue throws NoSuchElementException when a
 * key is missing.
 */
private val draftChoiceSaver = mapSaver(
    save = { choice: DraftChoice -> mapOf("name" to choice.name, "label" to choice.label) },
    restore = { map -> DraftChoice(map.getValue("name") as String, map.getValue("label") as String) },
)

/**
 * Same pattern for a source. The draft flag round-trips as a Boolean, and the cast back to Boolean
 * fails if a different type was stored under "draft".
 */
private val draftPatchSourceSaver = mapSaver(
    save = { source: DraftPatchSource -> mapOf("name" to source.name, "label" to source.label, "draft" to source.draft) },
    restore = { map -> DraftPatchSource(map.getValue("name") as String, map.getValue("label") as String, map.getValue("draft") as Boolean) },
)

/**
 * The suppression covers the casts back to List<String> and List<JSONObject>. Generics are erased,
 * so these casts are not checked and a wrong element type surfaces only where an element is read.
 */
@Suppress("UNCHECKED_CAST")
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
            sources = map.getValue("sources") as List<String>,
            categories = map.getValue("categories") as List<String>,
            extras = map.getValue("extras") as List<String>,
            draft = map.getValue("draft") as Boolean,
            supported = map.getValue("supported") as Boolean,
            unsupportedReason = map.getValue("unsupportedReason") as String,
            options = map.getValue("options") as List<JSONObject>,
        )
    },
)

/**
 * Reads the sources chosen in a config. The "selected_patch_sources" array wins when present, even
 * when it is empty. Only when that key is absent is "selected_package_name" split on "|". For
 * example, "a||b" gives [a, b] once blanks are filtered out; each name takes the label of the
 * matching choice in sources, or "Patchs locaux", with draft = false.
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

/**
 * Converts patch choices into DraftPatch by reading their JSON fields through DraftChoice. Missing
 * keys give "" or empty lists. Every result is marked supported, not draft, with an empty
 * unsupported reason.
 */
private fun antpatchPatches(patches: List<DraftChoice>): List<DraftPatch> {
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

/**
 * Flattens a result object into DraftPatch entries. The patches of each element of "sources" come
 * first, in order, followed by one unsupported entry for each element of "unsupported". A missing
 * array contributes nothing.
 */
private fun devpatchPatches(result: JSONObject): List<DraftPatch> {
    val sources = result.optJSONArray("sources")?.objects().orEmpty()
    val unsupported = result.optJSONArray("unsupported")?.objects().orEmpty()
    return sources.flatMap { source ->
        val sourcePatches = source.optJSONArray("patches")?.objects().orEmpty()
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
    channel: String,
    packageName: String,
    patches: List<DraftPatch>,
    busy: Boolean,
    sources: List<DraftChoice>,
    categories: List<DraftChoice>,
    coroutineScope: CoroutineScope,
    profile: JSONObject,
    relay: Relay,
    extras: List<DraftChoice>,
    versionLabel: String,
    catalog: JSONObject,
    errorMessage: String,
    onDismiss: () -> Unit,
    title: String,
    selectedSources: MutableState<Set<String>>,
    search: MutableState<String>,
    combined: MutableState<*>,
    selectedNames: MutableState<*>,
    optionsJson: MutableState<*>,
    saving: MutableState<Boolean>,
    localError: MutableState<String>,
    experimental: MutableState<*>,
    versionPin: MutableState<*>,
    autoNewPatches: MutableState<*>,
    recommended: MutableState<*>,
    sourcePatches: MutableState<*>,
    showOptionsJson: MutableState<*>,
    onlyChosen: MutableState<*>,
    onSaved: (JSONObject) -> Unit,
) {
    // The LazyColumn below takes weight 1f, so the header, the search field, the error line, the
    // progress bar and the action row keep their own heights, and only the list scrolls.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(packageName, relay)
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                // The subtitle lists the chosen sources in the set's iteration order, with each id
                // resolved through PatchDialogSourceName against the catalog.
                Text(
                    selectedSources.value.joinToString(" · ") { PatchDialogSourceName(catalog, it) },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Closing is disabled while busy, as is "Annuler" below, so the dialog cannot be
            // dismissed during the check that follows a save.
            AgentIconButton("patch.close", "Fermer la configuration", onDismiss, enabled = !busy) {
                Icon(Icons.Outlined.Close, contentDescription = null)
            }
        }
        // Each keystroke is stored in search, which patchDialogContent reads for its filter. An
        // empty query lets every patch through.
        AgentOutlinedTextField(
            id = "appconfiguration.outlinedtextfield.002",
            contentDescription = "Rechercher un patch",
            value = search.value,
            onValueChange = { search.value = it },
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            singleLine = true,
        )
        // All list content comes from patchDialogItems. This call passes the states positionally,
        // so their order must match that function's parameters.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            patchDialogItems(
                packageName, sources, categories, extras, patches, busy, selectedSources, combined,
                selectedNames, channel, coroutineScope, profile, relay, optionsJson, saving, localError,
                experimental, versionPin, autoNewPatches, recommended, sourcePatches, catalog, versionLabel,
                showOptionsJson, search, onlyChosen,
            )
        }
        // When both are set, localError takes precedence: the save validation message hides
        // errorMessage, which comes from the caller.
        if (localError.value.isNotEmpty() || errorMessage.isNotEmpty()) {
            Text(
                localError.value.ifEmpty { errorMessage },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Progress is shown only for the caller's busy flag. The saving state affects only whether
        // the save button is enabled.
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            AgentTextButton("appconfiguration.textbutton.015", "Annuler", onDismiss, enabled = !busy) {
                Text("Annuler")
            }
            // The save button is enabled only when neither busy nor saving is set. A click runs
            // savePatchDraft synchronously, which either hands a body to onSaved or writes a
            // message to localError.
            AgentButton(
                "appconfiguration.button.016",
                "Enregistrer le brouillon",
                {
                    savePatchDraft(
                        onSaved, localError, channel, profile, selectedNames, experimental, selectedSources,
                        versionPin, autoNewPatches, optionsJson,
                    )
                },
                enabled = !busy && !saving.value,
            ) {
                Text("Enregistrer le brouillon")
            }
        }
    }
}

/**
 * Renders one DraftPatch as a selectable card. The container colour and a check mark follow
 * selected. The description is capped at three lines. For unsupported patches an extra error line
 * names APP_VERSION and the reason, and a row of chips shows extras, categories and the draft
 * marker. Clicking the card calls onClick; the chips react to nothing.
 */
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
            // An empty description is replaced by a fixed text, so the card always shows a second
            // line.
            Text(
                patch.description.ifEmpty { "Aucune description fournie." },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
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
                // Each extra chip is selected when extrasForPatch, that is, the known extras that
                // this patch names, contains it. A chip for an extra missing from extras is
                // therefore shown unselected. Every chip's onClick returns null.
                patch.extras.forEach { AppChip("patchdetail-${patch.id}", extrasForPatch(listOf(patch), sources, categories, extras), Icons.Outlined.Tune, it, { null }) }
                // A category chip is selected when its name is among the given categories plus the
                // categories declared by sources, restricted to those with no "sources" list or
                // with one naming a source of this patch.
                patch.categories.forEach { AppChip("patchdetail-${patch.id}", categoriesForSources(sources, patch.sources.toSet(), categories + sourceCategories(sources)), Icons.Outlined.Category, it, { null }) }
                if (patch.draft) {
                    AppChip("patchdetail-${patch.id}", emptyList(), Icons.Outlined.Science, "Draft", { null })
                }
            }
        }
    }
}

/**
 * The match is case-insensitive and uses substrings, so an empty query matches any value, because
 * contains("") is true.
 */
private fun matchingText(value: String, query: String): Boolean {
    return value.contains(query, ignoreCase = true)
}

/**
 * Matches when at least one value contains the query; an empty list never matches.
 */
private fun matchingTexts(values: List<String>, query: String): Boolean {
    return values.any { matchingText(it, query) }
}

/**
 * All five checks are evaluated before any{} reads them. Source ids are matched through their
 * labels as well as their ids. For example, query "font" matches a patch named "Custom font", or
 * one whose category is "Fonts".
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
 * Picks a default build and source. In compareBy, false sorts before true, so a build with version
 * "latest" sorts last and lastOrNull takes it. Otherwise versions compare as strings: ["9.0",
 * "10.0"] sorts to ["10.0", "9.0"] and "9.0" is chosen. The source with the largest size wins, and
 * on a tie maxByOrNull keeps the first. Empty lists give null.
 */
private fun adoptItem(item: DraftUpdateItem): DraftUpdateItem = item.copy(
    selectedBuild = item.buildCandidates.sortedWith(compareBy({ it.version == "latest" }, { it.version })).lastOrNull(),
    selectedSource = item.sources.maxByOrNull { it.size },
)

/**
 * Used only in the unsupported line of patchChoiceCard.
 */
private val APP_VERSION = "Android MVP"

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
    autoNewPatchesState: MutableState<Any?>,
    recommendedState: MutableState<Any?>,
    sourcePatchesState: MutableState<Any?>,
    jsonOptionsState: MutableState<String>,
    experimentalVersionsState: MutableState<Boolean>,
    experimentalDetailState: MutableState<Any?>,
    versionPinState: MutableState<Any?>,
    optionsJsonShownState: MutableState<Any?>,
    versionInfo: JSONObject,
    versionLabel: String,
    onlyChosenState: MutableState<Boolean>,
    searchState: MutableState<String>,
    showJsonOptionsState: MutableState<Boolean>
) {
    // This item exists only for the Instagram package. Its content depends on whether any offered
    // patch has the display name "Clone".
    if (patchPackage == "com.instagram.android") item {
        // The display name is compared ignoring case, so "clone" and "CLONE" also match. The first
        // such patch among sourcePatches is used.
        val clone = sourcePatches.firstOrNull { patch -> patch.optString("displayName").equals("Clone", true) }
        if (clone != null) {
            // A click adds the clone's source (default "official") to the chosen sources,
            // recomputes the several-sources flag from the new set, and adds the clone's name to
            // the selection. All of these are set additions, so clicking again leaves the state
            // unchanged. The button is disabled while locked.
            AgentOutlinedButton(id = "patch.instagram.clone",
                label = "Ajouter le patch Clone à la sélection",
                onClick = {
                    val cloneSource = clone.optString("source_id", "official")
                    sourceIdsState.value = sourceIdsState.value + cloneSource
                    hasMultipleSourcesState.value = sourceIdsState.value.size > 1
                    val toggledChosen = selectedNamesState.value + clone.getString("name")
                    selectedNamesState.value = toggledChosen
                }, enabled = !locked) { PatchDialogButtonLabel(clone, selectedNamesState, this) }
            Text("Le clone conserve l’Instagram installé et ses données. Un nouveau package aura ses propres données. Les compatibilités des sources restent vérifiées.", style = MaterialTheme.typography.bodySmall)
        } else Text("Aucun patch Clone déclaré pour cette version dans les sources disponibles. Choisissez une version compatible avec une source qui le propose ; aucun renommage artificiel ne sera appliqué.", style = MaterialTheme.typography.bodySmall) }

    // Each removed entry is a selected name that no offered patch carries any longer. The card
    // lists them and, where possible, offers replacements that are still offered.
    if (removedPatches.isNotEmpty()) item {
        OutlinedCard { Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Patchs retirés de la source", style = MaterialTheme.typography.titleSmall)
            Text("Leurs anciens choix et options restent conservés dans l’historique. Ils ne seront pas préparés.",
                style = MaterialTheme.typography.bodySmall)
            removedPatches.forEach { removed ->
                val removedName = removed.optString("old_name")
                // substringAfter("::") returns the whole string when there is no "::", so
                // "ext::Foo" shows as "Foo" and a bare "Foo" stays "Foo".
                Text(removedName.substringAfter("::"), style = MaterialTheme.typography.bodyMedium)
                // Only candidates that are still offered are kept. An entry built by
                // patchDialogItems holds only "old_name" and no "candidates" array, so its list is
                // empty.
                val replacements = (removed.optJSONArray("candidates")?.strings() ?: emptyList())
                    .filter { candidate -> sourcePatches.any { patch -> patch.optString("name") == candidate } }
                if (replacements.isNotEmpty()) {
                    Text("Remplacement possible à vérifier :", style = MaterialTheme.typography.bodySmall)
                    // A replacement click adds the candidate's source (default "official") and the
                    // candidate's name, and recomputes the several-sources flag. The removed name
                    // stays in the selection.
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

    // The review card lists the selected patches that are offered but do not declare the pinned
    // version, as supportsVersion decides. Their prefixes are stripped and the names are shown in
    // error colour.
    if (toReview.isNotEmpty()) item {
        OutlinedCard { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Choix à revoir dans cette source ou cette version", style = MaterialTheme.typography.titleSmall)
            Text(toReview.joinToString("\n") { name -> name.substringAfter("::") }, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // The hint needs the exact unprefixed name "Force system font" among toReview, and an
            // offered patch named exactly "Custom font".
            if ("Force system font" in toReview && sourcePatches.any { it.optString("name") == "Custom font" }) Text("La publication officielle remplace Force system font par Custom font, qui inclut la police système et les polices personnalisées. Choisissez ce nouveau patch si vous le souhaitez.", style = MaterialTheme.typography.bodySmall)
            Text("Ces patchs ne conviennent pas à la version ou à la source actuellement choisie. Vérifiez la version avant d’enregistrer.", style = MaterialTheme.typography.bodySmall)
        } }
    }

    // The settings card always comes first after any warning cards. sourceSettingsCard receives
    // the states it reads and writes: source chips, recommended patches and the auto-add switch.
    item { OutlinedCard {
        sourceSettingsCard(patchPackage, locked, sourceLabel, scope, sourceInfo, relay, autoNewPatchesState, recommendedState, sourcePatchesState, selectedNamesState, jsonOptionsState, sourceIdsState, experimentalVersionsState, experimentalDetailState, versionPinState, optionsJsonShownState)
    } }
    // The version notice appears only when more than one source offers patches. versionNoticeItem
    // relies on this when it reads chooserSources.first().
    if (chooserSources.size > 1) item { versionNoticeItem(chooserSources, versionInfo, versionLabel, hasMultipleSourcesState, sourceIdsState, selectedNamesState) }
    item { OutlinedCard { experimentalCard(locked, experimentalDetailState) } }

    // The counter and the "only chosen" filter sit above the filtered list that they describe.
    item { patchOptionsItem(sourcePatches, onlyChosenState, selectedNamesState, sourceIdsState) }

    // A patch stays in the list only when three things hold. Its source is chosen. The "only
    // chosen" filter is off, or the patch is selected. Its display name (or its name when there is
    // none) or its description contains the search, ignoring case. With search "dark", a patch
    // displayed as "Dark theme" from a chosen source stays, while the same patch from an unchosen
    // source does not.
    val filteredPatches = sourcePatches.filter { patch -> sourceIdsState.value.contains(patch.optString("source_id", "official")) && (!onlyChosenState.value || selectedNamesState.value.contains(patch.getString("name"))) && (patch.optString("displayName", patch.getString("name")).contains(searchState.value, true) || patch.optString("description").contains(searchState.value, true)) }
    // Items are keyed by patch name, so names must be unique among the filtered patches; Compose's
    // lazy lists reject duplicate keys. getString throws when a patch has no "name".
    items(items = filteredPatches, key = { patch -> patch.getString("name") }) { patch ->
        patchListItem(patch, selectedNamesState, versionInfo, jsonOptionsState)
    }
    // This switch writes experimentalVersionsState, which patchDialogItems fills with the same
    // state object it passes as the experimental detail. The card shown above and the saved
    // "experimental" flag therefore follow it.
    item { Row(verticalAlignment = Alignment.CenterVertically) {
        val experimentalSemantic = "Versions expérimentales"
        AgentSwitch(id = "appconfiguration.switch.012",
            label = experimentalSemantic,
            checked = experimentalVersionsState.value,
            onCheckedChange = { experimentalVersionsState.value = it },
            modifier = Modifier.semantics { contentDescription = experimentalSemantic })
        Text("Versions expérimentales")
    } }
    // The button only toggles whether the raw options field is shown. Edits go straight into the
    // options text, which is parsed only by PatchDialogBody when saving.
    item {
        AgentTextButton(id = "appconfiguration.textbutton.013", label = "Options JSON par nom de patch", onClick = { showJsonOptionsState.value = !showJsonOptionsState.value }) { Text(if (showJsonOptionsState.value) "Masquer les options JSON avancées" else "Options JSON avancées") }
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

/** Libellé du bouton du patch « Clone ». */
@Composable
private fun PatchDialogButtonLabel(
    app: JSONObject,
    patches: MutableState<Set<String>>,
    text: RowScope,
) {
    // Reads patches.value during composition, so the label changes as soon as the clone's name
    // enters or leaves the selection. getString throws if the clone object has no "name".
    Text(
        if (app.getString("name") in patches.value) {
            "Clone sélectionné"
        } else {
            "Ajouter le patch Clone"
        },
    )
}

/** Section de choix de la version de l'application. */
@Composable
private fun PatchDialogVersionSection(
    packageName: String,
    inProgress: Boolean,
    device: String,
    scope: CoroutineScope,
    app: JSONObject,
    relay: Relay,
    chosenVersion: MutableState<String?>,
    loadingVersions: MutableState<Boolean>,
    arch64: MutableState<String?>,
    arch32: MutableState<String?>,
    patches: MutableState<Set<String>>,
    compatError: MutableState<String?>,
    versionChoices: MutableState<List<String>>,
    selectedVersion: MutableState<String>,
    sixFourBuild: MutableState<Boolean>,
    separateBuilds: MutableState<Boolean>,
    column: ColumnScope,
) {
    // Shows the chosen version, or the automatic label when it is blank, with an explanatory line,
    // a button that runs loadVersions, and a way back to automatic when a version is chosen.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Version de l’application", style = MaterialTheme.typography.titleMedium)
        // A blank selectedVersion means the newest compatible version is chosen automatically.
        // This is the same convention that PatchDialogBody writes as a null version_pin.
        Text(
            selectedVersion.value.ifBlank { "Automatique · dernière version compatible" },
            style = MaterialTheme.typography.bodyMedium,
        )
        // For this one version of the Instagram package, a note about the provided build replaces
        // the generic sentence. Every other package and version shows the generic sentence.
        Text(
            if (
                selectedVersion.value == "447.0.0.55.81" &&
                packageName == "com.instagram.android"
            ) {
                "Build ARMv7 fourni et vérifié par son certificat éditeur. Les patchs ne déclarent pas ce numéro de build : leur compatibilité reste à vérifier."
            } else {
                "Les versions proposées respectent les patchs choisis, Android et les architectures de ce téléphone."
            },
            style = MaterialTheme.typography.bodySmall,
        )
        // Clicking starts loadVersions with this section's states. The button is disabled while a
        // lookup runs or inProgress is set, so two lookups cannot overlap from here.
        AgentOutlinedButton(
            "appconfiguration.outlinedbutton.003",
            "Choisir la version",
            onClick = {
                loadVersions(
                    scope,
                    loadingVersions,
                    chosenVersion,
                    device,
                    app,
                    arch64,
                    arch32,
                    patches,
                    compatError,
                    versionChoices,
                    selectedVersion,
                    relay,
                    packageName,
                    sixFourBuild,
                    separateBuilds,
                )
            },
            enabled = !loadingVersions.value && !inProgress,
        ) {
            // While the lookup runs, an 18dp spinner replaces the label.
            if (loadingVersions.value) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text("Choisir la version")
            }
        }
        // The reset action appears only when a version is set. Clearing selectedVersion returns to
        // the automatic choice.
        if (selectedVersion.value.isNotBlank()) {
            AgentTextButton(
                "appconfiguration.textbutton.004",
                "Revenir au choix automatique",
                onClick = {
                    selectedVersion.value = ""
                },
                content = { Text("Revenir au choix automatique") },
            )
        }
    }
}

// Card content of the patch dialog: the auto-add switch row followed by its explanatory text.
@Composable
private fun ColumnScope.PatchSwitchColumnContent(readOnly: Boolean, state: MutableState<Boolean>) {
    // The switch writes state directly, and readOnly disables it. The explanatory text is always
    // shown.
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "Ajouter les nouveaux patchs", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            AgentSwitch(
                id = "appconfiguration.switch.007",
                label = "Ajouter automatiquement les nouveaux patchs",
                checked = state.value,
                onCheckedChange = { state.value = it },
                modifier = Modifier.semantics { contentDescription = "Ajouter automatiquement les nouveaux patchs" },
                enabled = !readOnly,
            )
        }
        Text(
            text = "Les nouveaux patchs sont cochés à leur publication. Un patch retiré quitte la préparation, mais son choix reste dans l’historique.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Row of selection shortcuts over the app's patches. The chip toggles the recommended flag and
 * shows how many names are selected. "Recommandés" replaces the selection, and "Effacer" empties
 * it.
 */
@Composable private fun RecommendedSourcesRow(patches: List<JSONObject>, recommendedChecked: MutableState<Boolean>, chosenNames: MutableState<Set<String>>, chosenSources: MutableState<Set<String>>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The count includes every selected name, even those from sources that are not chosen, so
        // it can differ from the count in patchOptionsItem.
        AgentFilterChip("appconfiguration.filterchip.008", "Recommandés", isRecommendedChecked(recommendedChecked), { setRecommendedChecked(recommendedChecked, !isRecommendedChecked(recommendedChecked)) }, { Text("${selectedNames(chosenNames).size} choisis") })
        // Selects the default patches that belong to the chosen sources
        AgentTextButton("appconfiguration.textbutton.009", "Recommandés", { setSelectedNames(chosenNames, patches.filter { it.optBoolean("default") && it.optString("source_id", "official") in selectedSourceIds(chosenSources) }.map { it.getString("name") }.toSet()) }) { Text("Recommandés") }
        // Clearing sets an empty selection. Saving with it then fails in PatchDialogBody with
        // "Choisissez au moins un patch.".
        AgentTextButton("appconfiguration.textbutton.010", "Effacer", { setSelectedNames(chosenNames, emptySet()) }) { Text("Effacer") }
    }
}

/**
 * Clears the error, builds the body map through patchDialogBody and hands it to onApply. Any
 * exception thrown while building it, such as an empty selection or malformed options text,
 * becomes the error message instead. In that body, extraArgs is the options text, enableDebugging
 * the experimental flag and force the auto-add flag.
 */
private fun applyPatch(packageName: String, app: JSONObject, selectedNames: MutableState<Set<String>>, selectedVersion: MutableState<String>, extraArgs: MutableState<String>, enableDebugging: MutableState<Boolean>, force: MutableState<Boolean>, selectedSources: MutableState<Set<String>>, errorMessage: MutableState<String>, onApply: (Map<String, Any?>) -> Unit) {
    try { setErrorMessage(errorMessage, ""); onApply(patchDialogBody(packageName, app, selectedNames, selectedVersion, extraArgs, enableDebugging, force, selectedSources)) } catch (e: Exception) { setErrorMessage(errorMessage, e.message ?: "Options invalides") }
}

/**
 * Choosing automatic clears the version and closes the picker in one click.
 */
@Composable private fun AutomaticVersionItem(selectedVersion: MutableState<String>, dialogOpen: MutableState<Boolean>) {
    AgentTextButton("appconfiguration.textbutton.017", "Automatique · dernière compatible", { setSelectedVersion(selectedVersion, ""); setDialogOpen(dialogOpen, false) }) { Text("Automatique · dernière compatible") }
}

/**
 * Version picker list, capped at 480dp. The automatic entry comes first, followed by one entry per
 * version. Keys come from getString("version"), so a version object without that key throws, and
 * duplicate versions are rejected as duplicate keys.
 */
@Composable private fun PatchDialogContent(selectedVersion: MutableState<String>, dialogOpen: MutableState<Boolean>, versions: MutableState<List<JSONObject>>) {
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
        item { AutomaticVersionItem(selectedVersion, dialogOpen) }
        items(versions.value, key = { it.getString("version") }) { item ->
            VersionItem(item.versionSummary(), selectedVersion.value == item.optString("version"), { setSelectedVersion(selectedVersion, item.optString("version")); setDialogOpen(dialogOpen, false) }, selectedVersion)
        }
    }
}

/**
 * Closing leaves the selected version unchanged.
 */
@Composable private fun PatchDialogCloseButton(dialogOpen: MutableState<Boolean>) {
    AgentTextButton("appconfiguration.textbutton.019", "Fermer", { setDialogOpen(dialogOpen, false) }) { Text("Fermer") }
}

/**
 * Decides whether a patch declares a version for a package. A blank version, or a patch whose
 * compatiblePackages is absent or JSON null, always passes. A package missing from the list fails,
 * and an entry with absent or null targets passes. Otherwise a target must equal the version
 * exactly. For example, "19.1" passes against targets [{"version":"19.1"}] and fails against an
 * empty targets array.
 */
fun supportsVersion(patch: JSONObject, pkg: String, version: String): Boolean {
    if (version.isBlank() || patch.isNull("compatiblePackages")) return true
    // compatiblePackages is present but is not an array, so no package can be matched and the
    // patch is treated as incompatible.
    val packages = patch.optJSONArray("compatiblePackages")?.objects() ?: return false
    val entry = packages.firstOrNull { it.optString("packageName") == pkg } ?: return false
    if (entry.isNull("targets")) return true
    val targets = entry.optJSONArray("targets")?.objects().orEmpty()
    // The armeabi-v7a build is also accepted when the arm64-v8a build is a listed target.
    return targets.any { it.optString("version") == version } ||
        (pkg == "com.google.android.inputmethod.latin" &&
            version == "18.0.3.954559732-release-armeabi-v7a" &&
            targets.any { it.optString("version") == "18.0.3.954559732-release-arm64-v8a" })
}

/**
 * Step 1 of an app's configuration. It fetches the versions of pkg for the current patch channel,
 * hides experimental versions unless allowed, and hands the chosen pin, channel, experimental flag
 * and fetched catalog to onContinue. Its remembered states start from profile and live as long as
 * the dialog.
 */
@Composable
fun VersionFirstDialog(pkg: String, catalog: JSONObject, profile: JSONObject?, relay: Relay, onClose: () -> Unit, onContinue: (String, String, Boolean, JSONObject) -> Unit) {
    val versions = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val activeCatalog = remember { mutableStateOf(catalog) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    // For a JSON null version_pin, optString returns the text "null", which is mapped to "" here
    // so that it reads as the automatic choice.
    val versionPin = remember { mutableStateOf(profile?.optString("version_pin")?.takeIf { it != "null" }.orEmpty()) }
    val experimental = remember { mutableStateOf(profile?.flag("experimental", false) == true) }
    val channel = remember { mutableStateOf(profile?.optString("patch_channel", "stable") ?: "stable") }
    // Keyed on pkg and channel.value. Toggling the development switch cancels any running fetch
    // and starts a new one for the new channel.
    LaunchedEffect(pkg, channel.value) {
        loading.value = true
        error.value = ""
        try {
            // The fetch runs on Dispatchers.IO and receives the channel state itself.
            val response = withContext(Dispatchers.IO) { fetchVersionsResponse(relay, pkg, channel) }
            // getJSONArray and getJSONObject throw when their key is missing. If "catalog" is
            // missing, versions was already set, but the catch clears it again and activeCatalog
            // keeps its previous value.
            versions.value = response.getJSONArray("versions").objects()
            activeCatalog.value = response.getJSONObject("catalog")
        } catch (cause: Exception) {
            versions.value = emptyList()
            error.value = cause.message ?: "Versions indisponibles"
        } finally {
            loading.value = false
        }
    }
    // Experimental versions are filtered out here rather than re-fetched, so the switch takes
    // effect without waiting for the network.
    val choices = versions.value.filter { experimental.value || !it.optBoolean("isExperimental") }
    // The title comes from the catalog passed in, not from the fetched one, and falls back to the
    // package name.
    val appName = catalog.optJSONObject("apps")?.optJSONObject(pkg)?.optString("name", pkg) ?: pkg
    // usePlatformDefaultWidth = false lets the surface set its own width instead of the platform
    // dialog's default width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        versionFirstDialogContent(pkg, choices, relay, appName, onClose, channel, loading, activeCatalog, experimental, error, versionPin, onContinue)
    }
}

// Body of the version dialog: header with the app icon and title, the version list and the action row.
@Composable
internal fun VersionFirstDialogSurface(
    packageName: String,
    versions: List<JSONObject>,
    relay: Relay,
    title: String,
    onDismiss: () -> Unit,
    loading: Boolean,
    error: String,
    selectedVersion: String,
    onChoosePatches: () -> Unit,
    versionItems: LazyListScope.() -> Unit,
) {
    // The height is capped at 720dp, and the version list takes the remaining space inside it.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(12.dp).heightIn(max = 720.dp),
        shape = MaterialTheme.shapes.extraLarge,
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(packageName, relay)
                Text(
                    title,
                    Modifier.weight(1f).padding(start = 10.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
                // The close icon dismisses the dialog, just as "Annuler" does.
                AgentIconButton("appconfiguration.iconbutton.020", "1 \u00b7 Version et source", onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = versionItems,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                AgentTextButton("appconfiguration.textbutton.025", "Annuler", onDismiss) {
                    Text("Annuler")
                }
                // A blank selection is accepted; otherwise it has to name one of the listed versions.
                val canChoose = !loading && error.isBlank() && versions.isNotEmpty() &&
                    (selectedVersion.isBlank() || versions.any { it.optString("version") == selectedVersion })
                // Example: with loading finished, no error and versions ["1.0", "2.0"], a
                // selection of "3.0" disables the button, while "" or "2.0" enables it. Its click
                // calls onChoosePatches, which reads the states at that moment.
                AgentButton(
                    "appconfiguration.button.026",
                    "Choisir les patchs",
                    onChoosePatches,
                    enabled = canChoose,
                ) {
                    Text("Choisir les patchs")
                }
            }
        }
    }
}

/**
 * One selectable version row. Tapping the card and tapping the radio button both receive the
 * version name and the selection state. The selected version is shown in bold, with lines for a
 * bundled build and for a "symbol" entry, and chips for its availability tags.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun VersionItemContent(version: JSONObject, selectedVersionState: MutableState<String>) {
    val name = version.optString("version")
    val selected = selectedVersionState.value == name
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = SelectVersionItemAction(name, selectedVersionState),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AgentRadioButton("appconfiguration.radiobutton.024", "Sélectionner la version $name", selected, SelectVersionAction(name, selectedVersionState))
            Column(Modifier.weight(1f), Arrangement.spacedBy(4.dp)) {
                Text(name, style = MaterialTheme.typography.bodyMedium, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                // Only a true "bundle_bundled" shows the line; a missing key counts as false.
                if (version.optBoolean("bundle_bundled", false)) Text("Bundle installé", style = MaterialTheme.typography.bodySmall)
                // Only the presence of the "symbol" key is tested; its value is never read.
                if (version.has("symbol")) Text("Symbolisation disponible", style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Tags are read with opt and shown through toString, so numbers or nested
                    // values also appear as text. The chips' onClick does nothing.
                    val tags = version.optJSONArray("availability_tags")
                    if (tags != null) for (index in 0 until tags.length()) {
                        val tag = tags.opt(index)
                        AssistChip(
                            modifier = Modifier.semantics { contentDescription = "Version $name · ${tag.toString()}" },
                            onClick = {},
                            label = { Text(tag.toString()) },
                        )
                    }
                }
            }
        }
    }
}

// Fills the version dialog's list: channel and pre-release switches, the automatic choice,
// one entry per available version and the warnings.
private fun LazyListScope.versionFirstDialogLazyContent(
    packageName: String,
    versions: List<JSONObject>,
    channelState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    bundleInfoState: MutableState<JSONObject>,
    usePrereleaseState: MutableState<Boolean>,
    errorState: MutableState<String>,
    selectedVersionState: MutableState<String>,
) {
    // Builds step 1's list in this order: the development card when relevant, the experimental
    // switch, a divider, loading and error feedback, the automatic entry, the versions, and the
    // warnings.
    item { Text("Version de l’application", style = MaterialTheme.typography.titleSmall) }
    // The development card is always shown for the two listed packages. For any other package it
    // appears only while the channel is already "dev", so it stays visible until it is switched
    // off.
    val developmentSource = listOf("com.google.android.youtube", "com.google.android.apps.youtube.music").contains(packageName) || channelState.value == "dev"
    if (developmentSource) item {
        OutlinedCard {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Patchs Landadex en développement", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // The switch writes "dev" or "stable" into the channel state.
                    // VersionFirstDialog keys its fetch on that state, so the version list
                    // reloads.
                    AgentSwitch(
                        "appconfiguration.switch.021",
                        "Patchs Landadex expérimentaux",
                        channelState.value == "dev",
                        { enabled -> channelState.value = if (enabled) "dev" else "stable" },
                        Modifier.semantics { contentDescription = "Patchs Landadex expérimentaux" },
                    )
                }
                Text(
                    "Choisit la publication officielle des patchs. Vos choix sont conservés. Une version de développement peut introduire des régressions.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The bundle line reads "version" and "engine.version" from the fetched catalog,
                // and only once loading has finished.
                if (!isLoadingState.value) {
                    val bundleVersion = bundleInfoState.value.optString("version")
                    val engine = bundleInfoState.value.optJSONObject("engine")
                    Text("Bundle $bundleVersion · moteur ${engine?.optString("version")}", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Versions d’application expérimentales", Modifier.weight(1f))
            // This switch writes the experimental state, which VersionFirstDialog uses to filter
            // its choices.
            AgentSwitch(
                "appconfiguration.switch.022",
                "Versions d’application expérimentales",
                usePrereleaseState.value,
                { enabled -> usePrereleaseState.value = enabled },
                Modifier.semantics { contentDescription = "Versions d’application expérimentales" },
            )
        }
    }
    item { HorizontalDivider() }
    // The spinner and the error line are separate items, so both can appear at once with the
    // version entries below them.
    if (isLoadingState.value) { item { CircularProgressIndicator() } }
    if (errorState.value.isNotBlank()) { item { Text(errorState.value, color = MaterialTheme.colorScheme.error) } }
    // The automatic entry appears only when some version is listed. Tapping the card or its radio
    // button clears the selection, and a blank selection means automatic.
    if (versions.isNotEmpty()) item {
        OutlinedCard(onClick = { selectedVersionState.value = "" }) {
            Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                AgentRadioButton("appconfiguration.radiobutton.023", "Automatique", selectedVersionState.value.isBlank(), { selectedVersionState.value = "" })
                Column(Modifier.weight(1f), Arrangement.Top) { Text("Automatique", fontWeight = FontWeight.Bold); Text("Dernière version compatible avec les patchs choisis", style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
    // Versions are keyed by their "version" string, which must be present and unique. AgentScope
    // is given that same string for each entry.
    items(versions, key = { version -> version.getString("version") }) { version ->
        AgentScope(version.getString("version")) { VersionItemContent(version, selectedVersionState) }
    }
    // The warning shows a saved pin that the current channel does not offer, and only after
    // loading. In this case VersionFirstDialogSurface keeps "Choisir les patchs" disabled.
    if (selectedVersionState.value.isNotBlank() && versions.none { it.optString("version") == selectedVersionState.value } && !isLoadingState.value) item {
        Text(
            "La version enregistrée ${selectedVersionState.value} n’est pas proposée dans ce canal. Choisissez une autre version ; le profil enregistré reste intact.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The empty-result card appears once loading has finished, even when an error is also shown.
    if (!isLoadingState.value && versions.isEmpty()) item {
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Info, null)

                Text("Aucune version compatible n’a été trouvée pour la source sélectionnée.")
            }
        }
    }
}

// Row of the patch dialog that combines several sources, and the handler
// that runs when its switch is toggled.
@Composable
private fun LazyItemScope.patchDialogCombineRow(
    order: List<String>,
    packs: JSONObject,
    fallbackSourceId: String,
    combineSources: MutableState<Boolean>,
    sourceIds: MutableState<Set<String>>,
    patchNames: MutableState<Set<String>>
) {
    // Switch for combining sources, followed by a horizontal row of chips, one for each ref in
    // order.
    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Combiner plusieurs sources", modifier = Modifier.weight(1f))
            // The checked value is read on every composition, while the change handler is
            // remembered and re-created only when fallbackSourceId changes.
            val checked = combinesSources(combineSources)
            // Keyed on fallbackSourceId so the fallback primary used when switching off follows the
            // current first source.
            val onCheckedChange = remember(fallbackSourceId) {
                { enabled: Boolean ->
                    setCombinesSources(combineSources, enabled)
                    // Nothing is pruned when combining is switched on; only switching off narrows
                    // the sources and the selection.
                    if (!enabled) {
                        // Keep a single primary source and only the ordered refs that belong to it
                        val base = chosenSourceIds(sourceIds).firstOrNull() ?: fallbackSourceId
                        // Falls back to fallbackSourceId when no primary is selected, so exactly
                        // one primary always remains.
                        setChosenSourceIds(sourceIds, setOf(base))
                        // Example: base "ext" and names {"ext::A", "official::B", "C"} keep only
                        // {"ext::A"}, because "C" counts as official.
                        setChosenPatchNames(
                            patchNames,
                            chosenPatchNames(patchNames).filter { it.substringBefore("::", "official") == base }.toSet()
                        )
                    }
                }
            }
            AgentSwitch("appconfiguration.switch.005", "Combiner plusieurs sources", checked, onCheckedChange, Modifier.semantics { contentDescription = "Combiner plusieurs sources" })
        }
        // The chips cover the refs given in order. versionNoticeItem passes the sorted selection,
        // so a chip that is deselected disappears on the next composition.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            items(order) { ref ->
                val packId = ref.substringAfterLast("::").lowercase()
                // A chip toggles its ref in the selection directly, without touching the chosen
                // sources.
                FilterChip(
                    selected = ref in patchNames.value,
                    onClick = {
                        patchNames.value = if (ref in patchNames.value) patchNames.value - ref else patchNames.value + ref
                    }, label = {
                        Column {
                            // The label is the display name stored under the pack id in packs, or
                            // the pack id itself when there is none.
                            Text(packs.optString(packId, packId), maxLines = 1)
                            Text(packId, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    })
            }
        }
    }
}

// Step 2 of an app's configuration, and the pieces that its body calls.

/**
 * Step 2 of an app's configuration: its patches and their options, for the [version] and
 * [channel] chosen in step 1. "Enregistrer le brouillon" hands the profile body to [onSave];
 * [busy] and [error] are those of the check that follows.
 */
@Composable
fun PatchDialog(pkg: String, catalog: JSONObject, profile: JSONObject?, relay: Relay, channel: String, experimental: Boolean, version: String, busy: Boolean, error: String, onClose: () -> Unit, onSave: (JSONObject) -> Unit) {
    // Coroutine scope tied to this dialog's composition, passed down to the list builders.
    val scope = rememberCoroutineScope()
    // The catalog's patches that name this app, or every app.
    val patches = remember(catalog, pkg) {
        // isNull is true both for an absent compatiblePackages key and for a JSON null, so such
        // patches are kept for every app. Remembered on catalog and pkg, the list is recomputed
        // only when one of them changes.
        catalog.optJSONArray("patches")?.objects().orEmpty().filter { patch ->
            patch.isNull("compatiblePackages") || patch.optJSONArray("compatiblePackages")?.objects().orEmpty().any { it.optString("packageName") == pkg }
        }
    }
    // Not remembered, so it is rebuilt on each composition. Each choice keeps its id as name, its
    // resolved display name as label, and the raw source JSON.
    val sources = catalog.optJSONArray("sources")?.objects().orEmpty().map { DraftChoice(it.optString("id"), PatchDialogSourceName(catalog, it.optString("id")), it) }
    // A profile without "source_ids", or with an empty array, starts from {"official"}. Without
    // keys, remember fixes this and the selection below for the dialog's lifetime, even when
    // profile changes.
    val selectedSources = remember { mutableStateOf(profile?.optJSONArray("source_ids")?.strings()?.toSet()?.takeIf { it.isNotEmpty() } ?: setOf("official")) }
    // A new app starts from the patches its sources enable by default.
    val selectedNames = remember { mutableStateOf(profile?.optJSONArray("selection")?.strings()?.toSet() ?: patches.filter { it.optBoolean("default") }.map { it.getString("name") }.toSet()) }
    // The title falls back to the package name when the catalog has no entry for the app.
    val title = catalog.optJSONObject("apps")?.optJSONObject(pkg)?.optString("name", pkg) ?: pkg
    // The fourteen states are created here and passed by position, in the order
    // PatchDialogSurfaceContent documents. Several sources combined starts true only when more
    // than one source is already chosen. The version pin starts from step 1's version. The
    // catalog's patches seed their own state, and onResult casts the body back to JSONObject for
    // onSave.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The draft-model lists (DraftPatch, categories, extras) stay empty: the patches come from
        // the catalog's JSON, held in the twelfth state.
        PatchDialogSurface(
            channel, pkg, emptyList<DraftPatch>(), busy, emptyList<DraftChoice>(), sources, scope, profile, relay, emptyList<DraftChoice>(),
            if (version.isBlank()) "Version : automatique · dernière compatible" else "Version : $version", catalog, error, onClose, title,
            selectedSources,
            remember { mutableStateOf("") },
            remember { mutableStateOf(selectedSources.value.size > 1) },
            selectedNames,
            remember { mutableStateOf(profile?.optJSONObject("options")?.toString() ?: "{}") },
            remember { mutableStateOf(false) },
            remember { mutableStateOf("") },
            remember { mutableStateOf(experimental) },
            remember { mutableStateOf(version) },
            remember { mutableStateOf(profile?.flag("auto_new_patches", false) == true) },
            remember { mutableStateOf(false) },
            remember { mutableStateOf(patches) },
            remember { mutableStateOf(false) },
            remember { mutableStateOf(false) },
        ) { onSave(it as JSONObject) }
    }
}

/**
 * The body of [PatchDialogSurface]. Its fourteen states are, in order: the chosen sources, the
 * search, several sources combined, the chosen patches, the options JSON, saving, the local error,
 * experimental versions, the version pin, new patches added automatically, the recommended chip,
 * the catalog's patches for the app, the options JSON shown, only the chosen patches listed.
 */
@Suppress("UNCHECKED_CAST")
@Composable
private fun PatchDialogSurfaceContent(
    channel: String, packageName: String, patches: List<*>, busy: Boolean, categories: List<*>, sources: List<*>,
    scope: CoroutineScope, profile: JSONObject?, relay: Relay, extras: List<*>, versionLabel: String, catalog: JSONObject?,
    error: String, onDismiss: () -> Unit, title: String,
    selectedSources: MutableState<*>, search: MutableState<*>, combined: MutableState<*>, selectedNames: MutableState<*>,
    optionsJson: MutableState<*>, saving: MutableState<*>, localError: MutableState<*>, experimental: MutableState<*>,
    versionPin: MutableState<*>, autoNewPatches: MutableState<*>, recommended: MutableState<*>, sourcePatches: MutableState<*>,
    showOptionsJson: MutableState<*>, onlyChosen: MutableState<*>,
    onResult: (Any?) -> Unit,
) {
    // Restores concrete types by casting. A null profile or catalog is replaced by an empty
    // JSONObject, and savePatchDraft later treats an empty profile as an app not configured yet.
    // Because generics are erased, the list casts succeed whatever the elements are, and a wrong
    // element type shows up only when the element is used.
    PatchDialogContent(
        channel, packageName, patches as List<DraftPatch>, busy, sources as List<DraftChoice>, categories as List<DraftChoice>,
        scope, profile ?: JSONObject(), relay, extras as List<DraftChoice>, versionLabel, catalog ?: JSONObject(), error, onDismiss, title,
        selectedSources as MutableState<Set<String>>, search as MutableState<String>, combined, selectedNames, optionsJson,
        saving as MutableState<Boolean>, localError as MutableState<String>, experimental, versionPin, autoNewPatches,
        recommended, sourcePatches, showOptionsJson, onlyChosen,
    ) { onResult(it) }
}

/**
 * The list of the patch dialog (see [PatchDialogSurfaceContent] for what each state holds): the
 * patches of the chosen sources, those that left them or do not declare the chosen version, and
 * the settings around them.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
private fun LazyListScope.patchDialogItems(
    packageName: String, sources: List<DraftChoice>, categories: List<DraftChoice>, extras: List<DraftChoice>, patches: List<DraftPatch>,
    busy: Boolean, selectedSources: MutableState<Set<String>>, combined: MutableState<*>, selectedNames: MutableState<*>,
    channel: String, scope: CoroutineScope, profile: JSONObject, relay: Relay, optionsJson: MutableState<*>, saving: MutableState<Boolean>,
    localError: MutableState<String>, experimental: MutableState<*>, versionPin: MutableState<*>, autoNewPatches: MutableState<*>,
    recommended: MutableState<*>, sourcePatches: MutableState<*>, catalog: JSONObject, versionLabel: String,
    showOptionsJson: MutableState<*>, search: MutableState<String>, onlyChosen: MutableState<*>,
) {
    // The selection as a set of patch names or "source::name" refs, shared with every row that
    // toggles patches.
    val names = selectedNames as MutableState<Set<String>>
    // The catalog's patches for the app, as seeded by PatchDialog. Each one must carry a "name",
    // because getString is used on it below.
    val offered = sourcePatches.value as List<JSONObject>
    val known = offered.map { it.getString("name") }.toSet()
    // Example: selection {"A", "Gone"} with offered names {"A"} gives [{"old_name":"Gone"}]. These
    // entries carry no candidates.
    val removed = names.value.filter { it !in known }.map { JSONObject().put("old_name", it) }
    // With a blank pin, supportsVersion accepts every patch, so nothing needs review under the
    // automatic choice.
    val toReview = offered.filter { it.getString("name") in names.value && !supportsVersion(it, packageName, versionPin.value as String) }.map { it.getString("name") }
    // Example: choices official and ext, where 12 offered patches default to "official" and none
    // name "ext", give only Source("official", "Landadex officiel", 12). A chooser with fewer than
    // two entries hides the version notice.
    val chooser = sources.map { source -> Source(source.name, source.label, offered.count { it.optString("source_id", "official") == source.name }) }.filter { it.size > 0 }
    // locked combines the caller's busy flag with saving. The label reads, for example, "Landadex
    // officiel · Stable". The catalog serves as both the source info and the version info, and the
    // experimental state is passed twice as the same object.
    patchDialogContent(
        packageName, removed, toReview, chooser, offered, busy || saving.value, selectedSources, combined as MutableState<Boolean>, names,
        selectedSources.value.joinToString(" · ") { PatchDialogSourceName(catalog, it) } + " · " + if (channel == "dev") "Développement" else "Stable",
        scope, catalog, relay, autoNewPatches as MutableState<Any?>, recommended as MutableState<Any?>, sourcePatches as MutableState<Any?>,
        optionsJson as MutableState<String>, experimental as MutableState<Boolean>, experimental as MutableState<Any?>,
        versionPin as MutableState<Any?>, showOptionsJson as MutableState<Any?>, catalog, versionLabel, onlyChosen as MutableState<Boolean>,
        search, showOptionsJson as MutableState<Boolean>,
    )
    // This footer is added after the filtered patches and the option rows, so it is always the
    // list's last item.
    item {
        Text("Les dépendances nécessaires sont ajoutées par le moteur. Le brouillon ne lance aucun traitement. Confirmez ensuite l’ajout depuis la liste des applications.", style = MaterialTheme.typography.bodySmall)
    }
}

/** Builds the profile body of the choices and hands it to [onSaved]; a wrong choice is shown in [localError]. */
@Suppress("UNCHECKED_CAST")
private fun savePatchDraft(
    onSaved: (JSONObject) -> Unit, localError: MutableState<String>, channel: String, profile: JSONObject, selected: MutableState<*>,
    experimental: MutableState<*>, selectedSources: MutableState<Set<String>>, versionPin: MutableState<*>, autoNewPatches: MutableState<*>,
    optionsJson: MutableState<*>,
) {
    // The error is cleared before trying, so a successful save leaves no stale message behind.
    localError.value = ""
    try {
        // An empty object stands for an app not configured yet.
        onSaved(PatchDialogBody(
            channel, profile.takeIf { it.length() > 0 }, selected.value as Set<String>, optionsJson.value as String, selectedSources.value,
            experimental.value as Boolean, autoNewPatches.value as Boolean, versionPin.value as String,
        ))
    } catch (e: Exception) {
        // Failures come from PatchDialogBody, for example an empty selection or options that are
        // not a JSON object. An exception without a message falls back to a generic text.
        localError.value = e.message ?: "Options invalides"
    }
}

/** A choice of the patch dialog (a patch, a source, a category…), with the JSON it comes from. */
class DraftChoice(val name: String, val label: String, private val json: JSONObject = JSONObject()) {
    /**
     * Returns "" when the key is missing.
     */
    fun text(key: String): String = json.optString(key)
    /**
     * Returns an empty list when the key is missing or is not an array.
     */
    fun strings(key: String): List<String> = json.optJSONArray(key)?.strings().orEmpty()
    fun objects(key: String): List<JSONObject> = json.optJSONArray(key)?.objects().orEmpty()
}

/**
 * A chosen source as configuredPatchSources reads it: its name, its label, and whether it is a
 * draft.
 */
data class DraftPatchSource(val name: String, val label: String, val draft: Boolean)

/**
 * Patch model for the draft cards. Equality of this data class includes options, and JSONObject
 * does not override equals, so two DraftPatch values with separately built options differ.
 */
data class DraftPatch(
    val id: String,
    val name: String,
    val description: String,
    val sources: List<String>,
    val categories: List<String>,
    val extras: List<String>,
    val draft: Boolean,
    val supported: Boolean,
    val unsupportedReason: String,
    val options: List<JSONObject>,
)

/** A build of an app offered for an update, by its version. */
data class DraftBuild(val version: String)

/**
 * Update entry. Its selected fields stay null until adoptItem picks the "latest" build, or the
 * highest by string order, and the largest source.
 */
data class DraftUpdateItem(val buildCandidates: List<DraftBuild>, val sources: List<Source>, val selectedBuild: DraftBuild? = null, val selectedSource: Source? = null)

/** A patch source offered for the app: its id, its name and how many of its patches name the app. */
class Source(val id: String, val name: String, val size: Int)

/** A small chip of a patch card ([text] with [icon]); it is selected when [choices] name it. */
@Composable
private fun AppChip(id: String, choices: List<DraftChoice>, icon: ImageVector, text: String, onClick: () -> Any?) {
    /**
     * The chip id joins the card id and the text, so each chip on a card gets a distinct id. A
     * chip is selected only when some choice's name equals text exactly.
     */
    AgentFilterChip("$id.$text", text, choices.any { it.name == text }, { onClick() }, leadingIcon = { Icon(icon, null, Modifier.size(16.dp)) })
}

/**
 * Keeps the extras that any of the given patches names, in the order of extras.
 */
private fun extrasForPatch(patches: List<DraftPatch>, sources: List<DraftChoice>, categories: List<DraftChoice>, extras: List<DraftChoice>): List<DraftChoice> =
    extras.filter { extra -> patches.any { extra.name in it.extras } }

/**
 * A category whose "sources" list is empty applies to every source. Example: with ids {"ext"}, a
 * category listing ["official"] is dropped, while one listing ["ext", "official"] or nothing is
 * kept.
 */
private fun categoriesForSources(sources: List<DraftChoice>, ids: Set<String>, categories: List<DraftChoice>): List<DraftChoice> =
    categories.filter { category -> category.strings("sources").isEmpty() || category.strings("sources").any { it in ids } }

/**
 * Each category name declared by a source becomes a choice with the same text as label. A name
 * declared by several sources is kept once, from the first source.
 */
private fun sourceCategories(sources: List<DraftChoice>): List<DraftChoice> =
    sources.flatMap { source -> source.strings("categories").map { DraftChoice(it, it) } }.distinctBy { it.name }

/**
 * Maps source ids to labels, and leaves an id that no choice names unchanged.
 */
private fun patchSourceLabels(patch: DraftPatch, sources: List<DraftChoice>): List<String> =
    patch.sources.map { id -> sources.firstOrNull { it.name == id }?.label ?: id }

/**
 * The sources card: the patch sources and their channel, the recommended patches and new patches
 * added automatically. [autoNewPatchesState] holds that switch, [recommendedState] the recommended chip
 * and [sourcePatchesState] the catalog's patches for the app; [versionPinState] the version pin.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.sourceSettingsCard(
    patchPackage: String, locked: Boolean, sourceLabel: String, scope: CoroutineScope, sourceInfo: JSONObject, relay: Relay,
    autoNewPatchesState: MutableState<Any?>, recommendedState: MutableState<Any?>, sourcePatchesState: MutableState<Any?>,
    selectedNamesState: MutableState<Set<String>>, jsonOptionsState: MutableState<String>, sourceIdsState: MutableState<Set<String>>,
    experimentalVersionsState: MutableState<Boolean>, experimentalDetailState: MutableState<Any?>, versionPinState: MutableState<Any?>,
    optionsJsonShownState: MutableState<Any?>,
) {
    // Source chips, the current pin, the recommended row, and then the auto-add switch in its own
    // column.
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Sources des patchs", style = MaterialTheme.typography.titleSmall)
        Text(sourceLabel, style = MaterialTheme.typography.bodySmall)
        // A blank pin reads as the automatic choice. The cast requires the version pin state to
        // hold a String.
        Text((versionPinState.value as String).ifBlank { "Automatique · dernière version compatible" }, style = MaterialTheme.typography.bodySmall)
        val patches = sourcePatchesState.value as List<JSONObject>
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // One chip for each distinct source among the app's patches, in first-seen order.
            // Tapping a chip toggles it in the chosen sources, and deselecting every source is
            // allowed, which empties the filtered list.
            patches.map { it.optString("source_id", "official") }.distinct().forEach { id ->
                AgentFilterChip("patch.source.$id", PatchDialogSourceName(sourceInfo, id), id in sourceIdsState.value, {
                    sourceIdsState.value = if (id in sourceIdsState.value) sourceIdsState.value - id else sourceIdsState.value + id
                }, enabled = !locked)
            }
        }
        // The recommended row works over all the app's patches, and its recommended button
        // respects the chosen sources.
        RecommendedSourcesRow(patches, recommendedState as MutableState<Boolean>, selectedNamesState, sourceIdsState)
    }
    // The auto-add switch is disabled while the dialog is locked.
    PatchSwitchColumnContent(locked, autoNewPatchesState as MutableState<Boolean>)
}

/** Shown when several sources offer patches for the app: the version they must agree on, and whether to combine them. */
@Composable
private fun LazyItemScope.versionNoticeItem(chooserSources: List<Source>, versionInfo: JSONObject, versionLabel: String, hasMultipleSourcesState: MutableState<Boolean>, sourceIdsState: MutableState<Set<String>>, selectedNamesState: MutableState<Set<String>>) {
    // Header line with the version label and each source's label and patch count, a compatibility
    // note, source filter chips, and then the combine row.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Example: "Version : automatique · dernière compatible · Landadex officiel (12) · ext
        // (3)". Each Source carries the label in its name field.
        Text("$versionLabel · ${chooserSources.joinToString(" · ") { "${it.name} (${it.size})" }}", style = MaterialTheme.typography.bodySmall)
        Text("Les versions proposées respectent les patchs choisis, Android et les architectures de ce téléphone.", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip receives its source id, the version info and the current ids. Its callback
            // replaces the chosen sources and recomputes the several-sources flag from the new
            // set.
            chooserSources.forEach { SourceFilterChip(it.id, versionInfo, sourceIdsState.value) { ids -> sourceIdsState.value = ids; hasMultipleSourcesState.value = ids.size > 1 } }
        }
        // Maps each pack id, the lowercased last segment of a patch name, to its display name.
        // Later patches overwrite earlier ones with the same pack id.
        val packs = JSONObject().apply {
            versionInfo.optJSONArray("patches")?.objects().orEmpty().forEach { put(it.getString("name").substringAfterLast("::").lowercase(), it.optString("displayName")) }
        }
        // first() is safe here because patchDialogContent adds this item only when more than one
        // source is offered.
        patchDialogCombineRow(selectedNamesState.value.sorted(), packs, chooserSources.first().id, hasMultipleSourcesState, sourceIdsState, selectedNamesState)
    }
}

@Composable
private fun ColumnScope.experimentalCard(locked: Boolean, experimentalDetailState: MutableState<Any?>) {
    // The state is typed Any?, so it is compared with == true: only a Boolean true reads as
    // allowed. The progress bar follows locked.
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Versions d’application expérimentales", style = MaterialTheme.typography.titleSmall)
        Text(if (experimentalDetailState.value == true) "Autorisées pour cette application." else "Non proposées pour cette application.", style = MaterialTheme.typography.bodySmall)
        if (locked) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/** How many patches are chosen, and the filter that lists only those. */
@Composable
private fun LazyItemScope.patchOptionsItem(sourcePatches: List<JSONObject>, onlyChosenState: MutableState<Boolean>, selectedNamesState: MutableState<Set<String>>, sourceIdsState: MutableState<Set<String>>) {
    // Only patches from chosen sources are counted. Example: 10 such patches with 3 of them
    // selected reads "3 patchs choisis sur 10". Selected names from other sources are not counted.
    val offered = sourcePatches.filter { it.optString("source_id", "official") in sourceIdsState.value }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("${offered.count { it.getString("name") in selectedNamesState.value }} patchs choisis sur ${offered.size}", Modifier.weight(1f))
        AgentFilterChip("patch.only_chosen", "Seulement les patchs choisis", onlyChosenState.value, { onlyChosenState.value = !onlyChosenState.value })
    }
}

/**
 * Passes the patch, whether it is selected, and the options text. The toggle adds or removes the
 * given name, and an options edit replaces the whole options text with the new one.
 */
@Composable
private fun LazyItemScope.patchListItem(patch: JSONObject, selectedNamesState: MutableState<Set<String>>, versionInfo: JSONObject, jsonOptionsState: MutableState<String>) {
    PatchItem(patch, patch.getString("name") in selectedNamesState.value, jsonOptionsState.value, versionInfo, { name ->
        selectedNamesState.value = if (name in selectedNamesState.value) selectedNamesState.value - name else selectedNamesState.value + name
    }) { jsonOptionsState.value = it }
}

// State of the patch dialog, read and written by its rows.
private fun isRecommendedChecked(state: MutableState<Boolean>): Boolean = state.value
/**
 * Thin setters and getters, so each row reads and writes its state through one call.
 */
private fun setRecommendedChecked(state: MutableState<Boolean>, checked: Boolean) { state.value = checked }
private fun selectedNames(state: MutableState<Set<String>>): Set<String> = state.value
private fun setSelectedNames(state: MutableState<Set<String>>, names: Set<String>) { state.value = names }
private fun selectedSourceIds(state: MutableState<Set<String>>): Set<String> = state.value
private fun setErrorMessage(state: MutableState<String>, message: String) { state.value = message }
private fun setSelectedVersion(state: MutableState<String>, version: String) { state.value = version }
private fun setDialogOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
private fun chosenSourceIds(state: MutableState<Set<String>>): Set<String> = state.value
private fun setChosenSourceIds(state: MutableState<Set<String>>, ids: Set<String>) { state.value = ids }
private fun combinesSources(state: MutableState<Boolean>): Boolean = state.value
private fun setCombinesSources(state: MutableState<Boolean>, combined: Boolean) { state.value = combined }
private fun chosenPatchNames(state: MutableState<Set<String>>): Set<String> = state.value
private fun setChosenPatchNames(state: MutableState<Set<String>>, names: Set<String>) { state.value = names }

/** The profile body of [app] (the profile being edited) with the choices of the dialog, as a map. */
private fun patchDialogBody(packageName: String, app: JSONObject, selectedNames: MutableState<Set<String>>, selectedVersion: MutableState<String>, extraArgs: MutableState<String>, enableDebugging: MutableState<Boolean>, force: MutableState<Boolean>, selectedSources: MutableState<Set<String>>): Map<String, Any?> =
    PatchDialogBody(app.optString("patch_channel", "stable"), app, selectedNames.value, extraArgs.value, selectedSources.value, enableDebugging.value, force.value, selectedVersion.value)
        .let { body -> body.keys().asSequence().associateWith { body.get(it) } }

/** "version · Expérimentale", as a version's entry reads in the list. */
private fun JSONObject.versionSummary(): String = optString("version") + if (optBoolean("isExperimental")) " · Expérimentale" else ""

/**
 * A version entry as a text button. The text is bold when selected, or when it equals the selected
 * version. Because an experimental entry carries the " · Expérimentale" suffix, that second test
 * only matches plain entries.
 */
@Composable
private fun VersionItem(summary: String, selected: Boolean, onClick: () -> Unit, selectedVersion: MutableState<String>) {
    // The button id embeds the summary text, so it includes the experimental suffix when one is
    // present.
    AgentTextButton("appconfiguration.version.$summary", summary, onClick) {
        Text(summary, fontWeight = if (selected || selectedVersion.value == summary) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * Asks the server which versions suit the chosen [patches] with the rest of [app] (the profile
 * being edited): those built for [device] (this phone's ABI) go to [versionChoices], the newest for
 * each architecture to [arch64] and [arch32]. The choice kept in [selectedVersion] stays only if it
 * is still offered.
 */
private fun loadVersions(scope: CoroutineScope, loadingVersions: MutableState<Boolean>, chosenVersion: MutableState<String?>, device: String, app: JSONObject, arch64: MutableState<String?>, arch32: MutableState<String?>, patches: MutableState<Set<String>>, compatError: MutableState<String?>, versionChoices: MutableState<List<String>>, selectedVersion: MutableState<String>, relay: Relay, packageName: String, sixFourBuild: MutableState<Boolean>, separateBuilds: MutableState<Boolean>) {
    // Fetches the compatible versions and splits them by architecture. The coroutine owns the
    // loading flag and the error for its duration, and it may clear the chosen version when the
    // server no longer offers it.
    scope.launch {
        loadingVersions.value = true
        compatError.value = null
        try {
            // The round trip through toString copies app, so the puts do not change the caller's
            // profile. The lookup body carries the sorted selection and a null pin.
            val body = JSONObject(app.toString()).put("selection", JSONArray(patches.value.sorted())).put("version_pin", JSONObject.NULL)
            val versions = withContext(Dispatchers.IO) { loadCompatibleVersions(relay, packageName, body) }
            // A version without an ABI list is built for every architecture.
            fun builtFor(version: JSONObject, abi: String) = version.optJSONArray("abis")?.strings()?.contains(abi) ?: true
            // Takes the first version in the returned order that is built for each architecture.
            // If none is, the value is null.
            arch64.value = versions.firstOrNull { builtFor(it, "arm64-v8a") }?.getString("version")
            arch32.value = versions.firstOrNull { builtFor(it, "armeabi-v7a") }?.getString("version")
            // Separate builds are flagged whenever the two picks differ, including when only one
            // of them is null.
            separateBuilds.value = arch64.value != arch32.value
            sixFourBuild.value = device == "arm64-v8a"
            // Only versions built for this phone's ABI are offered. A version without an "abis"
            // list counts as built for every ABI.
            versionChoices.value = versions.filter { builtFor(it, device) }.map { it.getString("version") }
            // An empty result sets an error message but leaves the selected patches unchanged.
            if (versionChoices.value.isEmpty()) compatError.value = "Aucune version déclarée compatible avec cet Android et ses architectures. Les sélections existantes sont conservées."
            // Example: selected "2.0" with choices ["3.0", "2.0"] is kept. Selected "1.0" gives
            // null here, and the next line resets the selection to automatic.
            chosenVersion.value = selectedVersion.value.takeIf { it in versionChoices.value }
            if (chosenVersion.value == null) selectedVersion.value = ""
        } catch (e: Exception) {
            // A failed lookup only sets the error. The previous choices and selection stay as they
            // were.
            compatError.value = e.message ?: "Versions indisponibles"
        } finally {
            loadingVersions.value = false
        }
    }
}

/** Step 1's dialog body: its headline, the choices of [versionFirstDialogLazyContent], and "Choisir les patchs". */
@Composable
private fun versionFirstDialogContent(pkg: String, choices: List<JSONObject>, relay: Relay, appName: String, onClose: () -> Unit, channel: MutableState<String>, loading: MutableState<Boolean>, activeCatalog: MutableState<JSONObject>, experimental: MutableState<Boolean>, error: MutableState<String>, versionPin: MutableState<String>, onContinue: (String, String, Boolean, JSONObject) -> Unit) {
    // "Choisir les patchs" passes the pin, the channel, the experimental flag and the catalog
    // fetched for that channel, all read at click time.
    VersionFirstDialogSurface(pkg, choices, relay, appName, onClose, loading.value, error.value, versionPin.value, { onContinue(versionPin.value, channel.value, experimental.value, activeCatalog.value) }) {
        item { Text("1 · Version et source", style = MaterialTheme.typography.headlineSmall) }
        // Its items go between the headline and the closing note, and receive the same states that
        // VersionFirstDialog keeps.
        versionFirstDialogLazyContent(pkg, choices, channel, loading, activeCatalog, experimental, error, versionPin)
        // This closing note is always the last item, after any warning or the empty-result card.
        item { Text("Ce réglage est distinct du canal des patchs. Les versions sont classées par numéro d’application ; « expérimentale » décrit le niveau de test par la source.", style = MaterialTheme.typography.bodySmall) }
    }
}
