package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs the batch sync off the main thread, then refreshes all screen state. Refresh starts only
 * after syncBatchWork returns, so it sees the batch's effects.
 */
internal suspend fun syncRefresh(
    relay: Relay,
    batch: JSONObject,
    syncCache: MainSyncCache,
    syncProjection: Map<String, String>,
    preferences: PreferencesSync,
    syncRunning: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    catalog: MutableState<JSONObject>,
    tab: MutableIntState,
    lastCatalog: MutableLongState,
    lastSettings: MutableLongState,
    activity: MainActivity,
    scope: CoroutineScope,
    handledCommands: MutableState<Set<String>>,
    readyFiles: MutableState<List<File>>,
    installInFlight: MutableState<Boolean>,
    installQueue: MutableState<List<String>>,
    status: MutableState<String>,
    installBatchSize: MutableIntState,
    systemInstallPending: MutableState<Boolean>,
    microGBusy: MutableState<Boolean>,
    microGRelease: MutableState<MicroGRelease>,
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
    // If syncBatchWork throws, refresh is skipped and the exception reaches the caller.
    withContext(Dispatchers.IO) { syncBatchWork(relay, batch) }
    // The argument order must match refresh's parameter list; relay comes after activity here,
    // unlike in this function's own signature.
    with(MainActivity.Atelier) {
        refresh(
            syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab,
            lastCatalog, lastSettings, activity, relay, scope, handledCommands, readyFiles,
            installInFlight, installQueue, status, installBatchSize, systemInstallPending,
            microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen,
            sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings,
            remotePrefs, lastSync, syncFailureCount,
        )
    }
}
