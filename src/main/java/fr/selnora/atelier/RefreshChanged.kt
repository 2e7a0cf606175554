/*
 * Runs one sync pass with the relay and passes its results to the screen state. refresh refuses to
 * overlap with a pass already running and decides whether the catalog and settings are due. It
 * then runs refreshChanged on the IO dispatcher and, afterwards, copies the cached lists into
 * Compose state. refreshChanged works in a fixed order: periodic maintenance, the /api/sync
 * request, remote commands in a separate coroutine, a fingerprint check, vault writes, local
 * reconcile and dispatch, the pending import, diagnostics, and a final optimistic reconcile.
 * Failures in maintenance and import are stored as messages in the cache. Request and parse
 * failures propagate to the caller.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import fr.selnora.shared.Journal
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns true when the sync fingerprint differs from syncCache.key or no body is cached yet.
 * refresh uses this flag to decide whether to republish the lists. The same now value drives all
 * three timers.
 */
internal suspend fun refreshChanged(
    now: Long,
    syncCache: MainSyncCache,
    full: Boolean,
    activity: MainActivity,
    relay: Relay,
    fetchCatalog: Boolean,
    fetchSettings: Boolean,
    preferences: PreferencesSync,
    scope: CoroutineScope,
    handledCommands: MutableState<Set<String>>,
    readyFiles: MutableState<List<File>>,
    installInFlight: MutableState<Boolean>,
    installQueue: MutableState<List<String>>,
    status: MutableState<String>,
    installBatchSize: MutableIntState,
    tab: MutableIntState,
    systemInstallPending: MutableState<Boolean>,
    microGBusy: MutableState<Boolean>,
    microGRelease: MutableState<MicroGRelease?>,
    microGMessage: MutableState<String>,
    showMicroGPrompt: MutableState<Boolean>,
    notificationsOpen: MutableState<Boolean>,
    sourcesSection: MutableState<Int>,
): Boolean {
    // Runs at most once per 60 seconds unless full is set. For example, with lastMaintenance at
    // 100_000, a call at 159_999 skips and a call at 160_000 runs.
    if (now - syncCache.lastMaintenance >= 60_000L || full) {
        // Cleared first, so an issue lasts only until a pass where no task fails. When several
        // tasks fail, the last message wins.
        syncCache.maintenanceIssue = ""
        listOf(
            "Appareil" to { HardwareProfile.sync(relay) },
            "Préférences" to { preferences.flush() },
            "Rapports" to { Incidents.flush(activity) },
        ).forEach { (name, task) ->
            try {
                task()
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the coroutine is not recorded as a maintenance
                // failure.
                throw error
            } catch (error: Exception) {
                val detail = error.message.orEmpty()
                // La maintenance n'empêche jamais les mises à jour de paraître.
                syncCache.maintenanceIssue = "$name à synchroniser : $detail"
                Journal.record("warning", "sync_maintenance", syncCache.maintenanceIssue)
            }
        }
        // Advanced even after a failure, so a failing task is retried only in the next 60-second
        // window or on a full pass.
        syncCache.lastMaintenance = now
    }
    OptimisticActions.flush(activity)
    // A failure here is not caught in this function. The pass ends before the cache changes, and
    // the error reaches refresh, which counts it.
    val syncResponse = relay.request("/api/sync")
    runCatching {
        // Best effort: runCatching drops a parse or report failure, and the sync goes on.
        InstalledBuilds.report(activity, relay, JSONObject(syncResponse).optJSONArray("profiles"))
    }
    // Commands run in a coroutine launched in scope, so this pass does not wait for them. An
    // absent, empty or unparsable array launches nothing.
    runCatching { JSONObject(syncResponse).optJSONArray("remote_commands") }
        .getOrNull()
        ?.takeIf { it.length() > 0 }
        ?.let { commands ->
            scope.launch {
                applyRemoteCommands(
                    commands,
                    scope,
                    activity,
                    handledCommands,
                    readyFiles,
                    installInFlight,
                    installQueue,
                    status,
                    installBatchSize,
                    tab,
                    systemInstallPending,
                    relay,
                    microGBusy,
                    microGRelease,
                    microGMessage,
                    showMicroGPrompt,
                    notificationsOpen,
                    sourcesSection,
                )
            }
        }
    // L'empreinte ignore server_time pour ne mesurer qu'un vrai changement d'état.
    val stableSyncText = syncResponse.replace(
        Regex("\"server_time\"\\s*:\\s*(?:\"[^\"]*\"|[0-9]+)"),
        "\"server_time\":0",
    )
    // For example, two responses that differ only in "server_time":"…" or "server_time":123 both
    // become "server_time":0, hash the same and leave syncChanged false.
    val syncChanged = sha(stableSyncText.toByteArray()) != syncCache.key || syncCache.body == null
    val body = if (syncChanged) {
        // getJSONArray throws when profiles or jobs is missing. That happens before the key is
        // stored, so the next pass treats the sync as changed again.
        JSONObject(syncResponse).also { response ->
            syncCache.body = response
            syncCache.profiles = response.getJSONArray("profiles").objects()
            syncCache.profilesText = JSONArray(syncCache.profiles).toString()
            syncCache.jobs = response.getJSONArray("jobs").objects()
            syncCache.jobsText = JSONArray(syncCache.jobs).toString()
            // Optional arrays become empty lists when absent, unlike profiles and jobs.
            syncCache.batches = (response.optJSONArray("preparation_batches")?.objects()
                ?: emptyList())
            syncCache.batchesText = JSONArray(syncCache.batches).toString()
            syncCache.upcoming = (response.optJSONArray("upcoming")?.objects() ?: emptyList())
            syncCache.upcomingText = JSONArray(syncCache.upcoming).toString()
            Incidents.serverAll(activity, response.optJSONArray("reports")?.objects() ?: emptyList())
            RuntimeState.accept(activity, response)
            // The key is kept only once the whole response has been taken in.
            syncCache.key = sha(stableSyncText.toByteArray())
        }
    } else {
        // The !! holds because syncChanged is true whenever body is null.
        syncCache.body!!
    }
    if (fetchCatalog) {
        // A fetch failure here propagates after the sync data has already been stored in the
        // cache.
        syncCache.catalog = JSONObject(relay.request("/api/catalog"))
        syncCache.catalogText = syncCache.catalog.toString()
        relay.vault.set("catalog", syncCache.catalogText)
    }
    if (fetchSettings) {
        syncCache.settings = JSONObject(relay.request("/api/me"))
        syncCache.settingsText = syncCache.settings.toString()
        relay.vault.set("settings", syncCache.settingsText)
    }
    // Skipped while preferences report pending work. Otherwise, an absent app_preferences is
    // stored as an empty object.
    if (!preferences.pending()) {
        syncCache.appPrefs = body.optJSONObject("app_preferences") ?: JSONObject()
        syncCache.appPrefsText = syncCache.appPrefs.toString()
        relay.vault.set("app_preferences", syncCache.appPrefsText)
    }
    if (syncChanged) {
        // The vault copies are rewritten only when the fingerprint changed.
        relay.vault.set("profiles", JSONArray(syncCache.profiles).toString())
        relay.vault.set("preparation_batches", syncCache.batchesText)
    }
    // Le reconcile et le dispatch se rejouent à petit rythme même sans nouveau sync.
    if (syncChanged || now - syncCache.lastLocalReconcile >= 15_000L) {
        // Without a change, for example with lastLocalReconcile at 10_000, a call at 24_999 skips
        // and one at 25_000 runs.
        ReadyUpdates.reconcile(activity)
        ReadyUpdates.notifyDeferred(activity)
        ReadyJobDispatcher.dispatch(activity, body)
        syncCache.lastLocalReconcile = now
    }
    val pending = relay.vault.get("pending_import")
    // The key joins a hash of the pending payload and the catalog text's hashCode. An empty
    // pending value or a missing catalog gives "", which clears importIssue below.
    val importInput = if (pending.isNotEmpty() && syncCache.catalog != null) {
        "${sha(pending.toByteArray())}:${syncCache.catalogText.hashCode()}"
    } else {
        ""
    }
    if (importInput.isNotEmpty() && (full || importInput != syncCache.lastImportAttempt)) {
        // Stored before the attempt, so a failing import is retried only when the payload or the
        // catalog changes, or on a full pass.
        syncCache.lastImportAttempt = importInput
        try {
            // The !! holds because a non-empty importInput requires a non-null catalog.
            ManagedImport.applyPending(activity, syncCache.catalog!!)
            syncCache.importIssue = ""
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Retire les identifiants hexadécimaux suivis de « :: » du message.
            syncCache.importIssue = "Import à vérifier : ${
                (error.message ?: "").replace(Regex("[a-f0-9]{20}::"), "")
            }"
            Journal.record("warning", "import_needs_review", syncCache.importIssue)
        }
    } else if (importInput.isEmpty()) {
        syncCache.importIssue = ""
    }
    // Flushed on change, on a full pass, or at least every 60 seconds.
    if (syncChanged || full || now - syncCache.lastDiagnosticFlush >= 60_000L) {
        Diagnostics.flush(activity)
        syncCache.lastDiagnosticFlush = now
    }
    // Catalog and settings are passed only when fetched during this pass, and null otherwise.
    OptimisticActions.reconcile(
        activity,
        body,
        if (fetchCatalog) syncCache.catalog else null,
        if (fetchSettings) syncCache.settings else null,
    )
    return syncChanged
}

/**
 * The main refresh: one sync with the server through [refreshChanged], whose results are copied
 * into the screen's state. [force] (the user's refresh, a new pairing, an import…) also runs the
 * maintenance and fetches the catalog and the settings again. A refresh already running makes a
 * second call return at once. A failure is counted in [syncFailureCount] and thrown to the caller.
 * [syncProjection] is not read here: it goes with the same state to the automation calls.
 */
suspend fun refresh(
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
    syncFailureCount: MutableIntState,
    force: Boolean = false,
) {
    // Nothing to ask before the phone is paired.
    if (relay.vault.credentials().second.isEmpty() || syncRunning.value) return
    // Set before the first suspension, so a call reaching the guard afterwards returns at once.
    // The finally block clears it even on failure.
    syncRunning.value = true
    refreshing.value = true
    try {
        val now = System.currentTimeMillis()
        // The catalog is fetched again every 6 hours, the settings every 10 minutes.
        val fetchCatalog = force || syncCache.catalog == null || now - lastCatalog.longValue >= 6 * 3_600_000L
        val fetchSettings = force || syncCache.settings == null || now - lastSettings.longValue >= 600_000L
        // Network requests and vault writes run off the main thread. Compose state is written only
        // after this returns.
        val changed = withContext(Dispatchers.IO) {
            refreshChanged(
                now, syncCache, force, activity, relay, fetchCatalog, fetchSettings, preferences, scope,
                handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, tab,
                systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt,
                notificationsOpen, sourcesSection,
            )
        }
        // The timestamps advance only after refreshChanged succeeds, so a failed pass fetches
        // again next time.
        if (fetchCatalog) {
            syncCache.catalog?.let { catalog.value = it }
            lastCatalog.longValue = now
        }
        if (fetchSettings) {
            syncCache.settings?.let { remoteSettings.value = it }
            lastSettings.longValue = now
        }
        // Without a change, the state keeps the same list instances.
        if (changed) {
            profiles.value = syncCache.profiles
            remoteJobs.value = syncCache.jobs
            remoteBatches.value = syncCache.batches
            upcoming.value = syncCache.upcoming
        }
        // Compared by JSON text, so an equal object does not replace the state.
        syncCache.appPrefs?.let { if (it.toString() != remotePrefs.value.toString()) remotePrefs.value = it }
        // The ready APKs are the records that the reconcile keeps in files/ready and can still be installed.
        readyFiles.value = withContext(Dispatchers.IO) { ReadyUpdates.availableFiles(activity) }
        lastSync.longValue = now
        syncFailureCount.intValue = 0
    } catch (error: CancellationException) {
        // Cancellation is rethrown without being counted as a failure.
        throw error
    } catch (error: Exception) {
        syncFailureCount.intValue += 1
        throw error
    } finally {
        syncRunning.value = false
        refreshing.value = false
    }
}
