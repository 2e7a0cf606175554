/*
 * Runs a server action through the relay and then hands one large set of Compose state holders to
 * refresh. SyncRefresh keeps those holders as constructor fields, so a caller only needs run(),
 * while cancelBatchAndRefresh receives them as parameters along with the batch to cancel. Both
 * keep one order: the blocking relay request runs on Dispatchers.IO, and refresh starts back on
 * the caller's context only after that request returns. The holders are passed as references, so
 * refresh writes into the caller's own state objects.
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
 * Holds every state holder refresh needs, so one run() call starts a refresh.
 */
class SyncRefresh(
    private val relay: Relay,
    private val cache: MainSyncCache,
    private val projection: Map<String, String>,
    private val sync: PreferencesSync,
    private val syncRunning: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val catalog: MutableState<JSONObject>,
    private val tab: MutableIntState,
    private val lastCatalog: MutableLongState,
    private val lastSettings: MutableLongState,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val handledCommands: MutableState<Set<String>>,
    private val readyFiles: MutableState<List<File>>,
    private val installInFlight: MutableState<Boolean>,
    private val installQueue: MutableState<List<String>>,
    private val status: MutableState<String>,
    private val installBatchSize: MutableIntState,
    private val systemInstallPending: MutableState<Boolean>,
    private val microGBusy: MutableState<Boolean>,
    private val microGRelease: MutableState<MicroGRelease?>,
    private val microGMessage: MutableState<String>,
    private val showMicroGPrompt: MutableState<Boolean>,
    private val notificationsOpen: MutableState<Boolean>,
    private val sourcesSection: MutableState<Int>,
    private val profiles: MutableState<List<JSONObject>>,
    private val remoteJobs: MutableState<List<JSONObject>>,
    private val remoteBatches: MutableState<List<JSONObject>>,
    private val upcoming: MutableState<List<JSONObject>>,
    private val remoteSettings: MutableState<JSONObject>,
    private val remotePrefs: MutableState<JSONObject>,
    private val lastSync: MutableLongState,
    private val syncFailureCount: MutableIntState
) {
    // Must be called from a coroutine; it suspends through the IO request and then through
    // refresh, so the caller resumes only after both finish, and if the check request throws,
    // refresh is never reached.
    suspend fun run() {
        // The check deletion runs first and on the IO dispatcher so the blocking relay call stays
        // off the calling thread; the String it returns is discarded.
        withContext(Dispatchers.IO) { CheckDeleteRequest(relay).run() }
        // Named arguments tie each field to its refresh parameter; syncCache, syncProjection and
        // preferences take the cache, projection and sync fields, whose names differ, so renaming
        // either side means updating this mapping.
        refresh(
            syncCache = cache,
            syncProjection = projection,
            preferences = sync,
            syncRunning = syncRunning,
            refreshing = refreshing,
            catalog = catalog,
            tab = tab,
            lastCatalog = lastCatalog,
            lastSettings = lastSettings,
            activity = activity,
            relay = relay,
            scope = scope,
            handledCommands = handledCommands,
            readyFiles = readyFiles,
            installInFlight = installInFlight,
            installQueue = installQueue,
            status = status,
            installBatchSize = installBatchSize,
            systemInstallPending = systemInstallPending,
            microGBusy = microGBusy,
            microGRelease = microGRelease,
            microGMessage = microGMessage,
            showMicroGPrompt = showMicroGPrompt,
            notificationsOpen = notificationsOpen,
            sourcesSection = sourcesSection,
            profiles = profiles,
            remoteJobs = remoteJobs,
            remoteBatches = remoteBatches,
            upcoming = upcoming,
            remoteSettings = remoteSettings,
            remotePrefs = remotePrefs,
            lastSync = lastSync,
            syncFailureCount = syncFailureCount
        )
    }
}

/**
 * Cancels the batch on the server off the main thread, then refreshes all screen state. Refresh
 * starts only after the cancel returns, so it sees the batch's effects.
 */
internal suspend fun cancelBatchAndRefresh(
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
    // If the cancel throws, refresh is skipped and the exception reaches the caller.
    withContext(Dispatchers.IO) { SupportBatchCancelRequest(relay, batch).run() }
    // These arguments are positional and follow the same parameter order as the named call in
    // SyncRefresh.run, so they must keep that order exactly; swapping two holders of the same
    // type, such as the several MutableState<List<JSONObject>> lists, would still compile but fill
    // the wrong state.
    refresh(
        syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab,
        lastCatalog, lastSettings, activity, relay, scope, handledCommands, readyFiles,
        installInFlight, installQueue, status, installBatchSize, systemInstallPending,
        microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen,
        sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings,
        remotePrefs, lastSync, syncFailureCount,
    )
}
