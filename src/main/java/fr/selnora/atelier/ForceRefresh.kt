/*
 * Forwards every one of its parameters to refresh unchanged, in the same order, and appends force
 * = true. Callers that need a forced refresh therefore call this function and do not name the flag
 * themselves.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Being private, it can only be called from this file. Its expression body gives it refresh's
 * result type, and it stays suspended for as long as refresh does. Unlike associateTelephone, it
 * joins no server, schedules nothing and sets no status or tab of its own.
 */
private suspend fun forceRefresh(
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
) = refresh(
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
    force = true
)
