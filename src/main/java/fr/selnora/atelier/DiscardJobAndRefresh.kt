/*
 * Discards a ready job: its files are removed on the IO dispatcher first, then the in-memory ready
 * lists are updated to match, then a forced refresh runs, and only then is the status message set.
 * Nearly all parameters are UI state holders passed straight through to refresh.
 */
package fr.selnora.atelier

import fr.selnora.atelier.MainActivity.Atelier.setStatus
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import org.json.JSONObject

suspend fun discardJobAndRefresh(activity: MainActivity, item: JSONObject, readyFiles: MutableState<List<File>>, readyRecords: MutableState<List<JSONObject>>, syncCache: MainSyncCache, syncProjection: Map<String, String>, preferences: PreferencesSync, syncRunning: MutableState<Boolean>, refreshing: MutableState<Boolean>, catalog: MutableState<JSONObject>, tab: MutableIntState, lastCatalog: MutableLongState, lastSettings: MutableLongState, relay: Relay, scope: CoroutineScope, handledCommands: MutableState<Set<String>>, installInFlight: MutableState<Boolean>, installQueue: MutableState<List<String>>, status: MutableState<String>, installBatchSize: MutableIntState, systemInstallPending: MutableState<Boolean>, microGBusy: MutableState<Boolean>, microGRelease: MutableState<MicroGRelease?>, microGMessage: MutableState<String>, showMicroGPrompt: MutableState<Boolean>, notificationsOpen: MutableState<Boolean>, sourcesSection: MutableState<Int>, profiles: MutableState<List<JSONObject>>, remoteJobs: MutableState<List<JSONObject>>, remoteBatches: MutableState<List<JSONObject>>, upcoming: MutableState<List<JSONObject>>, remoteSettings: MutableState<JSONObject>, remotePrefs: MutableState<JSONObject>, lastSync: MutableLongState, syncFailureCount: MutableIntState) {
    withContext(Dispatchers.IO) { discardReady(activity, item) }
    // Drops only the file named after the job, so job "abc" removes "abc.json"; getString throws
    // JSONException if the item has no "job" key.
    readyFiles.value = readyFiles.value.filterNot { file -> file.name == "${item.getString("job")}.json" }
    // Matching records are kept but flagged "discarded" on a copy made by a string round trip, so
    // the original JSONObject is not mutated and the new list triggers a state change.
    readyRecords.value = readyRecords.value.map { record ->
        if (record.optString("job") == item.getString("job")) JSONObject(record.toString()).put("discarded", true) else record }
    // force = true makes refresh run even when its own timing checks would otherwise skip it.
    refresh(syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, activity, relay, scope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount, force = true)
    // Set after refresh returns, so this message is the last status written here.
    setStatus(status, "APK retiré · application installée conservée.")
}
