/*
 * Forwards every state holder it receives to the suspending refresh, unchanged and in the same
 * positional order, with a trailing true flag. Only after that does it write a fixed message into
 * status. Both steps run one after the other in the caller's coroutine, so the message is never
 * set while refresh is still running. If refresh throws, the function exits before the message is
 * written.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.File

/**
 * Refreshes through refresh with every piece of shared screen state passed straight
 * through, then posts a fixed status message. Callers must pass the same state holders the screen
 * reads, or the refresh updates copies nobody displays.
 */
suspend fun refreshAndSetStatus(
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
    // Arguments are matched by position, and several parameters share a type. profiles,
    // remoteJobs, remoteBatches and upcoming are all MutableState<List<JSONObject>>, and
    // lastCatalog, lastSettings and lastSync are all MutableLongState. Reordering any of them here
    // would still compile but would send data into the wrong holder.
    refresh(
        syncCache,
        syncProjection,
        preferences,
        syncRunning,
        refreshing,
        catalog,
        tab,
        lastCatalog,
        lastSettings,
        activity,
        relay,
        scope,
        handledCommands,
        readyFiles,
        installInFlight,
        installQueue,
        status,
        installBatchSize,
        systemInstallPending,
        microGBusy,
        microGRelease,
        microGMessage,
        showMicroGPrompt,
        notificationsOpen,
        sourcesSection,
        profiles,
        remoteJobs,
        remoteBatches,
        upcoming,
        remoteSettings,
        remotePrefs,
        lastSync,
        syncFailureCount,
        true
    )
    // Runs only after refresh has returned.
    MainActivity.setStatus(status, "État actualisé.")
}
