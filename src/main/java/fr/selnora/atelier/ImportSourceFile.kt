/*
 * Imports sources from a file the user picked. A zip bundle is uploaded to the relay as it is,
 * while any other file is read as text and the addresses found in it go to the relay in one batch.
 * File reads and relay calls run on the IO dispatcher. Either path then runs a forced refresh over
 * the shared Compose state and writes a status message afterwards, so that message replaces
 * whatever the refresh may have shown.
 */
package fr.selnora.atelier

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Most parameters are only passed on to refresh. The function itself reads activity, uri and
 * relay, and writes only status.
 */
internal suspend fun importSourceFile(
    activity: MainActivity,
    uri: Uri,
    relay: Relay,
    syncCache: MainSyncCache,
    syncProjection: Map<String, String>,
    preferences: PreferencesSync,
    syncRunning: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    catalog: MutableState<JSONObject>,
    tab: MutableIntState,
    lastCatalog: MutableLongState,
    lastSettings: MutableLongState,
    scope: CoroutineScope,
    handledCommands: MutableState<Set<String>>,
    readyFiles: MutableState<List<File>>,
    installInFlight: MutableState<Boolean>,
    installQueue: MutableState<List<String>>,
    status: MutableState<String>,
    installBatchSize: MutableIntState,
    systemInstallPending: MutableState<Boolean>,
    microGBusy: MutableState<Boolean>,
    microGRelease: MutableState<MicroGRelease?>,
    microGMessage: MutableState<String>,
    showMicroGPrompt: MutableState<Boolean>,
    notificationsOpen: MutableState<Boolean>,
    sourcesSection: MutableState<Int>,
    profiles: MutableState<List<JSONObject>>,
    remoteJobs: MutableState<List<JSONObject>>,
    remoteBatches: MutableState<List<JSONObject>>,
    upcoming: MutableState<List<JSONObject>>,
    remoteSettings: MutableState<JSONObject>,
    remotePrefs: MutableState<JSONObject>,
    lastSync: MutableLongState,
    syncFailureCount: MutableIntState,
) {
    // A zip bundle is handed to the relay as a whole; any other file is read as text listing source addresses.
    if (withContext(Dispatchers.IO) { isZipSource(activity, uri) }) {
        // If the upload throws, the refresh and the status message below are never reached.
        withContext(Dispatchers.IO) { importSourceUpload(relay, uri) }
        // The refresh starts only after the upload has returned, so it sees the relay state that
        // follows the bundle.
        refresh(syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, activity, relay, scope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount, force = true)
        // Set after refresh returns, so this message is the one left on screen.
        status.value = "Bundle importé. Extraction isolée en cours."
        return
    }
    // An unreadable file throws in readSourceText, so the import stops before the relay is
    // contacted.
    val locators = withContext(Dispatchers.IO) { readSourceText(activity, uri) }.let(::sourceLocatorsFromText)
    // With no address, this throws IllegalStateException carrying the message, and the batch is
    // never called.
    check(locators.isNotEmpty()) { "Aucune adresse de dépôt trouvée dans ce fichier." }
    // All locators go in a single request, and only the added and failed arrays of its JSON
    // response are read below.
    val response = withContext(Dispatchers.IO) { batchSourceRequest(relay, locators) }
    refresh(syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, activity, relay, scope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount, force = true)
    // A missing array counts as zero. For example, a response with no failed key gives rejected =
    // 0.
    val added = response.optJSONArray("added")?.length() ?: 0
    val rejected = response.optJSONArray("failed")?.length() ?: 0
    // The plural suffix appears only when a count is above 1, so added = 0 reads singular. With
    // added = 2 and rejected = 1 the result is "2 sources ajoutées depuis le fichier · 1 refusée".
    // With added = 1 and rejected = 0 it is "1 source ajoutée depuis le fichier." with a final
    // period.
    status.value = "$added source${if (added > 1) "s" else ""} ajoutée${if (added > 1) "s" else ""} depuis le fichier${if (rejected > 0) " · $rejected refusée${if (rejected > 1) "s" else ""}" else "."}"
}
