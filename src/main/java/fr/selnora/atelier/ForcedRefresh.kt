/*
 * Offers a forced form of the refresh routine. It hands the cache, projection, sync helper,
 * activity, relay, coroutine scope and every Compose state holder to refresh in the same order,
 * and fixes only the final argument.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Suspends until refresh returns. The state holders are passed as the same objects, so whatever
 * refresh writes into them is seen by the caller and by any Compose UI that reads them. The
 * argument order must match refresh's parameter list exactly. Many parameters share types such as
 * MutableState<Boolean> or MutableState<List<JSONObject>>, so swapping two of them would still
 * compile.
 */
internal suspend fun forcedRefresh(
    cache: MainSyncCache,
    projection: Map<String, String>,
    sync: PreferencesSync,
    syncRunning: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    catalog: MutableState<JSONObject>,
    tab: MutableIntState,
    lastCatalog: MutableLongState,
    lastSettings: MutableLongState,
    activity: MainActivity,
    relay: Relay,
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
    syncFailureCount: MutableIntState
) {
    // The trailing flag requests a forced refresh
    refresh(cache, projection, sync, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings,
        activity, relay, scope, handledCommands, readyFiles, installInFlight, installQueue, status,
        installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage,
        showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches,
        upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount, true)
}
