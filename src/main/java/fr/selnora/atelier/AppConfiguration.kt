package fr.selnora.atelier

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private fun PatchDialogBody(
    channel: String, profile: JSONObject?,
    selected: Set<String>, optionsJson: String, selectedSources: Set<String>,
    experimental: Boolean, autoNewPatches: Boolean,
    versionPin: String
): JSONObject {
    // error() throws IllegalStateException; the loader shows this message in the dialog.
    if (selected.isEmpty()) error("Choisissez au moins un patch.")
    // A malformed string makes the JSONObject constructor throw JSONException.
    val chosenOptions = JSONObject(optionsJson)
    // Options for patches that are not selected are dropped. A selected key with no options entry
    // is simply absent.
    val patchOptions = JSONObject().also { out ->
        selected.forEach { key -> if (chosenOptions.has(key)) out.put(key, chosenOptions.get(key)) }
    }
    // Keep only the sources that still provide at least one selected patch.
    val ids = JSONArray(
        selectedSources.filter { sourceId -> selected.any { it.substringBefore("::", "official") == sourceId } }
    )
    // Selection is sorted so the same set always gives the same array order. A blank pin is sent
    // as JSON null, and without a profile auto_patch is always false.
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

fun PatchDialogSourceName(
    config: JSONObject,
    id: String
): String {
    // "official" never appears in the config's source list, so its label is fixed. An unknown id
    // falls back to the id itself.
    if (id == "official") return "Landadex officiel"
    return config.optJSONArray("sources")?.objects()?.firstOrNull {
        it.optString("id") == id
    }?.optString("name") ?: id
}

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
            // Building the body inside the try means an empty selection or malformed options JSON
            // ends up as the dialog error instead of crashing the coroutine.
            val request = PatchDialogBody(
                initialChannel, profile, selected.value,
                optionsJson.value, selectedSources.value, experimental.value, autoNewPatches.value, versionPin.value
            )
            versions.value = withContext(Dispatchers.IO) { relay.fetchVersions(packageName, request) }
            // The list is only shown after a successful fetch.
            showVersions.value = true
        } catch (e: Exception) {
            dialogError.value = e.message ?: "Versions indisponibles"
        } finally {
            // Runs on failure too, so the loading flag never stays set.
            loadingVersions.value = false
        }
    }
}

@Composable
internal fun PatchDialogLambda51(
    channel: String,
    packageName: String,
    patches: List<*>,
    flag: Boolean,
    items: List<*>,
    sources: List<*>,
    scope: CoroutineScope,
    profile: JSONObject?,
    relay: Relay,
    entries: List<*>,
    label: String,
    config: JSONObject?,
    text: String,
    onDismiss: () -> Unit,
    title: String,
    firstState: MutableState<*>,
    secondState: MutableState<*>,
    thirdState: MutableState<*>,
    fourthState: MutableState<*>,
    fifthState: MutableState<*>,
    sixthState: MutableState<*>,
    seventhState: MutableState<*>,
    eighthState: MutableState<*>,
    ninthState: MutableState<*>,
    tenthState: MutableState<*>,
    eleventhState: MutableState<*>,
    twelfthState: MutableState<*>,
    thirteenthState: MutableState<*>,
    fourteenthState: MutableState<*>,
    onResult: (Any?) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        shape = MaterialTheme.shapes.extraLarge
    ) {
        PatchDialogLambda51_0(
            channel, packageName, patches, flag, items, sources, scope, profile, relay, entries,
            label, config, text, onDismiss, title, firstState, secondState, thirdState, fourthState,
            fifthState, sixthState, seventhState, eighthState, ninthState, tenthState, eleventhState,
            twelfthState, thirteenthState, fourteenthState, onResult
        )
    }
}
