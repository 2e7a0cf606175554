/*
 * Both suspending entry points make one blocking relay call on Dispatchers.IO, wait for it, then
 * pass the caller's Compose state holders to refresh on the caller's own dispatcher. The publisher
 * path posts a certificate list and then calls refresh with a trailing true. The sync path looks
 * up one job in the server's sync listing, then calls refresh with activity.relay in place of a
 * null relay. In both, refresh starts only after the IO step returns, and an exception from that
 * step propagates so refresh is skipped. No state holder is read or written here; each is
 * forwarded in refresh's parameter order.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

// Sends the publisher's certificates as reference, then runs a forced refresh.
internal suspend fun sendPublisherReferenceAndRefresh(
    relay: Relay, pkg: String, certs: List<String>, syncCache: MainSyncCache, syncProjection: Map<String, String>, preferences: PreferencesSync, syncRunning: MutableState<Boolean>, refreshing: MutableState<Boolean>, catalog: MutableState<JSONObject>, tab: MutableIntState, lastCatalog: MutableLongState, lastSettings: MutableLongState, activity: MainActivity, scope: CoroutineScope, handledCommands: MutableState<Set<String>>, readyFiles: MutableState<List<File>>, installInFlight: MutableState<Boolean>, installQueue: MutableState<List<String>>, status: MutableState<String>, installBatchSize: MutableIntState, systemInstallPending: MutableState<Boolean>, microGBusy: MutableState<Boolean>, microGRelease: MutableState<MicroGRelease?>, microGMessage: MutableState<String>, showMicroGPrompt: MutableState<Boolean>, notificationsOpen: MutableState<Boolean>, sourcesSection: MutableState<Int>, profiles: MutableState<List<JSONObject>>, remoteJobs: MutableState<List<JSONObject>>, remoteBatches: MutableState<List<JSONObject>>, upcoming: MutableState<List<JSONObject>>, remoteSettings: MutableState<JSONObject>, remotePrefs: MutableState<JSONObject>, lastSync: MutableLongState, syncFailureCount: MutableIntState
) {
    // Only completion matters here. The network call blocks, so it is moved off the caller's
    // dispatcher, and refresh cannot start before the server has answered or the request has
    // thrown.
    withContext(Dispatchers.IO) { publisherReferenceRequest(relay, pkg, certs) }
    // Runs back on the caller's context once withContext returns. This function's relay goes after
    // activity to match refresh's order. The final true is the only argument that differs from
    // runSyncRefreshJob's call, which leaves that position out.
    refresh(syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, activity, relay, scope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount, true)
}

/**
 * Loads sync state for this relay and id, then runs refresh with the caller's state
 * holders. The relay may be null and is passed unchanged to both steps.
 */
suspend fun runSyncRefreshJob(relay: Relay?,
    id: String,
    cache: MainSyncCache,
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
    syncFailureCount: MutableIntState) {
    // With a null relay, loadSyncState returns null without making a request. Otherwise it yields
    // null when the jobs array is missing or no entry's id equals id. A response body that is not
    // a JSON object makes the JSONObject constructor throw, which ends this function before
    // refresh runs.
    withContext(Dispatchers.IO) { loadSyncState(relay, id) }
    // Arguments follow refresh's parameter order. Many share a type, so swapping two of
    // them would still compile.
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
        relay ?: activity.relay,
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
}

/** Job [id] as the server's sync lists it; nothing without a relay. */
private fun loadSyncState(relay: Relay?, id: String): JSONObject? =
    relay?.let { JSONObject(it.request("/api/sync")).optJSONArray("jobs")?.objects()?.firstOrNull { job -> job.optString("id") == id } }
