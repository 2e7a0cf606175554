package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Refreshes the shared state, then points incident at the stored record whose local_id matches
 * item's. The view then holds the stored copy rather than item itself.
 */
suspend fun runIncidentLookup(activity: MainActivity,
    cache: MainSyncCache,
    syncProjection: Map<String, String>,
    preferences: PreferencesSync,
    syncRunning: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    catalog: MutableState<JSONObject>,
    tab: MutableIntState,
    lastCatalog: MutableLongState,
    lastSettings: MutableLongState,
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
    syncFailureCount: MutableIntState,
    item: JSONObject,
    incident: MutableState<JSONObject?>) {
    // The incident lookup below runs only after this suspend call returns, so it reads the
    // incidents as they stand once the refresh is done. Arguments follow refresh's own
    // order, and several share a type, so a swap would still compile.
    refresh(
        cache,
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
        syncFailureCount)
    // Re-select the stored incident with the same local id, or null if it is gone
    incident.value = Incidents.all(activity).firstOrNull { it.optString("local_id") == item.optString("local_id") }
}
