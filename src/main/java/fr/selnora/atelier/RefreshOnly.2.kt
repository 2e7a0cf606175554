package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.File

/**
 * Runs the same refresh as refreshAndSchedule but schedules nothing afterwards. Parameters follow
 * atelierRefresh's own order, with activity after lastSettings, so each one is forwarded in place.
 * Many share a type, so two Boolean flags or two JSONObject lists could be swapped and still
 * compile. Keep this list and the call aligned.
 */
internal suspend fun refreshOnly(
    cache: MainSyncCache,
    projection: Map<String, String>,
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
    microGMessage: MutableState<String?>,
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
    // Leaves the aggressive flag at its default
    MainActivity.atelierRefresh(
        cache,
        projection,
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
    )
}
