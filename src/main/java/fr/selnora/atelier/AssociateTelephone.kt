/*
 * Turns a code the user entered into either a pending configuration or a server pairing. For
 * pairing, it joins the server on the IO dispatcher, then runs refresh with the UI state it was
 * handed, schedules PrepareWorker and resets the screen to the first tab with the guide shown.
 * Each step waits for the one before, so a failure stops the chain at that point.
 */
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
 * Most parameters are Compose state holders passed unchanged to refresh; only code,
 * showConfiguration, server, status, tab and showGuide are used directly here.
 */
internal suspend fun associateTelephone(
    relay: Relay,
    activity: MainActivity,
    code: MutableState<String>,
    showConfiguration: MutableState<Boolean>,
    server: MutableState<String>,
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
    showGuide: MutableState<Boolean>
) {
    // A code that ConfigurationCodes.isCode accepts is not a pairing code. It is stored under
    // "configuration_pending" and the configuration screen opens, and this function returns before
    // any pairing, clearing or refresh.
    if (ConfigurationCodes.isCode(code.value)) { relay.vault.set("configuration_pending", code.value); showConfiguration.value = true; return }
    // Accept either a bare pairing code or a link carrying the code after '#'
    val token = if (code.value.contains("#")) {
        // substringAfter splits at the first '#', so "x#ABC" gives "ABC" and "a#b#c" gives "b#c".
        code.value.substringAfter('#')
    } else {
        code.value.trim()
    }
    // withContext suspends until joinServer returns; if it throws, nothing below runs and the
    // entered code stays in the field.
    withContext(Dispatchers.IO) { joinServer(relay, token, server) }
    // Cleared only once the join has completed without throwing.
    code.value = ""
    // Runs only after joinServer has returned, so any server value it stored is already in place.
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
        syncFailureCount
    )
    PrepareWorker.schedule(activity)
    status.value = "Téléphone associé."
    // Set after refresh returns, so tab 0 wins over any tab change refresh made.
    tab.intValue = 0
    showGuide.value = true
}
