package fr.selnora.atelier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun supportsVersion(patch: JSONObject, pkg: String, version: String): Boolean {
    // A missing or JSON-null compatiblePackages, or a blank version, accepts every version.
    if (version.isBlank() || patch.isNull("compatiblePackages")) return true
    // A compatiblePackages value that is present but not an array rejects the version.
    val packages = patch.optJSONArray("compatiblePackages")?.objects() ?: return false
    val entry = packages.firstOrNull { it.optString("packageName") == pkg } ?: return false
    // A missing or null targets list accepts every version of this package.
    if (entry.isNull("targets")) return true
    val targets = entry.optJSONArray("targets")?.objects().orEmpty()
    // The armeabi-v7a build is also accepted when the arm64-v8a build is a listed target.
    return targets.any { it.optString("version") == version } ||
        (pkg == "com.google.android.inputmethod.latin" &&
            version == "18.0.3.954559732-release-armeabi-v7a" &&
            targets.any { it.optString("version") == "18.0.3.954559732-release-arm64-v8a" })
}

@Composable
fun VersionFirstDialog(pkg: String, catalog: JSONObject, profile: JSONObject?, relay: Relay, onClose: () -> Unit, onContinue: (String, String, Boolean, JSONObject) -> Unit) {
    val versions = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val activeCatalog = remember { mutableStateOf(catalog) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    // org.json's optString returns the text "null" for a JSON null, so a null pin becomes empty.
    val versionPin = remember { mutableStateOf(profile?.optString("version_pin")?.takeIf { it != "null" }.orEmpty()) }
    val experimental = remember { mutableStateOf(profile?.flag("experimental", false) == true) }
    val channel = remember { mutableStateOf(profile?.optString("patch_channel", "stable") ?: "stable") }
    // Refetches whenever the package or channel changes, clearing any earlier error first.
    LaunchedEffect(pkg, channel.value) {
        loading.value = true
        error.value = ""
        try {
            val response = withContext(Dispatchers.IO) { fetchResponse(relay, pkg, channel) }
            versions.value = response.getJSONArray("versions").objects()
            activeCatalog.value = response.getJSONObject("catalog")
        } catch (cause: Exception) {
            // Drops the previous list so versions from another channel are never shown after a
            // failure.
            versions.value = emptyList()
            error.value = cause.message ?: "Versions indisponibles"
        } finally {
            loading.value = false
        }
    }
    // Experimental versions stay hidden unless the experimental flag is on.
    val choices = versions.value.filter { experimental.value || !it.optBoolean("isExperimental") }
    val appName = catalog.optJSONObject("apps")?.optJSONObject(pkg)?.optString("name", pkg) ?: pkg
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        versionFirstDialogContent(pkg, choices, relay, appName, onClose, channel, loading, activeCatalog, experimental, error, versionPin, onContinue)
    }
}
