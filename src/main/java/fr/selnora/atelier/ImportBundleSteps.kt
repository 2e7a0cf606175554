/*
 * Uploads a chosen bundle through the relay, runs a full refresh that receives every piece of
 * screen state passed in, then posts a status message. The steps run strictly in sequence inside
 * one suspend call, so an exception from the upload or the refresh propagates out and skips what
 * follows.
 */
package fr.selnora.atelier

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Takes the whole screen state only so it can pass each holder to refresh unchanged; callers must
 * run it from a coroutine.
 */
suspend fun importBundleSteps(
    relay: Relay,
    uri: Uri,
    syncCache: MainSyncCache,
    syncProjection: MutableMap<String, String>,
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
    // The upload completes before anything else runs; if it throws, no state is touched.
    importBundleUpload(relay, uri)
    // Argument order must match refresh's parameters exactly, since many holders share a type and
    // a swap would still compile.
    refresh(syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, activity, relay, scope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount, true)
    // Set after refresh returns, so it replaces any status text refresh wrote.
    status.value = "Bundle importé. Extraction isolée en cours."
}
