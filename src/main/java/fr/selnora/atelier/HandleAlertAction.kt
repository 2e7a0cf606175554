/*
 * Turns an alert into follow-up work for MainActivity. handleAlertAction builds a request from the
 * alert's version and the installed build, and posts it to the relay on the IO dispatcher. It then
 * opens OriginalBrowserActivity with the resolved name, version, build codes, first ABI and links
 * as extras, and writes a status line. publisherConfirm fetches the publisher list on IO and
 * stores it with the package. refreshAlert hands every piece of state to refresh with a trailing
 * true, then sets its own status text.
 */
package fr.selnora.atelier

import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Asks the relay for the original APK of [pkg] and opens it in [OriginalBrowserActivity].
 *  The request carries the version from the alert itself plus what is installed. */

suspend fun handleAlertAction(activity: MainActivity, pkg: String, item: JSONObject, relay: Relay, status: MutableState<String>) {
        // Only the relay request runs on the IO dispatcher.
        val installed = InstalledBuilds.info(activity, pkg)

        // Version from the alert, else from its report body.
        val reported = item.optString("version")
            .ifBlank { null }
            ?.takeUnless { it == "null" }
            ?: item.optJSONObject("report")?.optJSONObject("body")?.optString("version")
                ?.ifBlank { null }?.takeUnless { it == "null" }

        // For example, an item {"version":"null","report":{"body":{"version":"2.1"}}} yields
        // reported "2.1", because the literal "null" is skipped. The body always carries the
        // package; the version is added only when one was found.
        val body = JSONObject().put("package", pkg)
        if (reported != null) body.put("version", reported)
        // The pair's first value is sent as installed_version and its second as installed_code;
        // both are left out when nothing is installed.
        if (installed != null) {
            body.put("installed_version", installed.first)
                .put("installed_code", installed.second)
        }

        // If the relay's reply is not a JSON object, the constructor throws and nothing below
        // runs.
        val resolved = withContext(Dispatchers.IO) {
            JSONObject(relay.request("/api/originals/request", "POST", body))
        }
        // Version codes, comma-separated.
        val codes = resolved.optJSONArray("version_codes")
            ?.let { arr -> (0 until arr.length()).joinToString(",") { arr.optString(it) } }
            .orEmpty()
        // Missing fields fall back: the name becomes pkg, the ABI becomes armeabi-v7a when abis is
        // absent or its first entry is blank, and links become "[]". Codes of ["41","42"] arrive
        // as "41,42".
        val intent = Intent(activity, OriginalBrowserActivity::class.java)
            .putExtra("package", pkg)
            .putExtra("name", resolved.optString("name", pkg))
            .putExtra("version", resolved.optString("version"))
            .putExtra("codes", codes)
            .putExtra("abi", resolved.optJSONArray("abis")?.optString(0).orEmpty().ifBlank { "armeabi-v7a" })
            .putExtra("links", resolved.optJSONArray("links")?.toString() ?: "[]")
        // The status line is written only after the activity starts without throwing.
        activity.startActivity(intent)
        // With name "App", version "1.0" and codes "41,42", this reads "APK d’origine demandé :
        // App 1.0 · build 41,42"; the build part is dropped when codes is blank.
        status.value =
            "APK d’origine demandé : ${resolved.optString("name", pkg)} " +
                "${resolved.optString("version")}" +
                (if (codes.isNotBlank()) " · build $codes" else "")
    }

/** Looks up who publishes [pkg] and stores it for confirmation. */

suspend fun publisherConfirm(activity: MainActivity, pkg: String, publisherConfirm: MutableState<Pair<String, List<String>>?>) {
        val publishers = withContext(Dispatchers.IO) { publisherReference(activity, pkg) }
        // This overwrites any earlier pending pair.
        publisherConfirm.value = pkg to publishers
    }

/** Forces a refresh of the catalog, profiles, jobs and settings from the relay,
 *  then reports that a new check was requested. */
suspend fun refreshAlert(cache: MainSyncCache, syncProjection: Map<String, String>, preferences: PreferencesSync, syncRunning: MutableState<Boolean>, refreshing: MutableState<Boolean>, catalog: MutableState<JSONObject>, tab: MutableIntState, lastCatalog: MutableLongState, lastSettings: MutableLongState, activity: MainActivity, relay: Relay, scope: CoroutineScope, handledCommands: MutableState<Set<String>>, readyFiles: MutableState<List<File>>, installInFlight: MutableState<Boolean>, installQueue: MutableState<List<String>>, status: MutableState<String>, installBatchSize: MutableIntState, systemInstallPending: MutableState<Boolean>, microGBusy: MutableState<Boolean>, microGRelease: MutableState<MicroGRelease?>, microGMessage: MutableState<String>, showMicroGPrompt: MutableState<Boolean>, notificationsOpen: MutableState<Boolean>, sourcesSection: MutableState<Int>, profiles: MutableState<List<JSONObject>>, remoteJobs: MutableState<List<JSONObject>>, remoteBatches: MutableState<List<JSONObject>>, upcoming: MutableState<List<JSONObject>>, remoteSettings: MutableState<JSONObject>, remotePrefs: MutableState<JSONObject>, lastSync: MutableLongState, syncFailureCount: MutableIntState) {
        // All state is passed through unchanged, and the final argument is true.
        refresh(cache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, activity, relay, scope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount, true)
        // This runs only if refresh returns normally.
        status.value = "Nouvelle vérification demandée."
    }
