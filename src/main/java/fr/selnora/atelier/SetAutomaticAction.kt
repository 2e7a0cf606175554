/*
 * Toggles automatic preparation for one package. The callback class works out the current value
 * and calls setAutomatic with its opposite, forwarding every state holder it was built with.
 * setAutomatic records the new value as a local override so the UI shows it at once, posts it to
 * the relay off the main thread, then awaits a forced refresh through those holders. Only after
 * the refresh does it drop the override and write a status message, so the screen moves from the
 * override straight to reloaded data.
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
 * Holds the package, its profile and the state holders; each call reads autoOverridesState afresh,
 * so a later tap starts from the newest override rather than only from the profile captured here.
 */
internal class SetAutomaticAction(
    private val pkg: String,
    private val profile: JSONObject?,
    private val autoOverridesState: MutableState<Map<String, Boolean>>,
    private val relay: Relay,
    private val cache: MainSyncCache,
    private val syncProjection: Map<String, String>,
    private val sync: PreferencesSync,
    private val syncRunningState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val catalogState: MutableState<JSONObject>,
    private val tabState: MutableIntState,
    private val lastCatalogState: MutableLongState,
    private val lastSettingsState: MutableLongState,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val handledCommandsState: MutableState<Set<String>>,
    private val readyFilesState: MutableState<List<File>>,
    private val installInFlightState: MutableState<Boolean>,
    private val installQueueState: MutableState<List<String>>,
    private val statusState: MutableState<String>,
    private val installBatchSizeState: MutableIntState,
    private val systemInstallPendingState: MutableState<Boolean>,
    private val microGBusyState: MutableState<Boolean>,
    private val microGReleaseState: MutableState<MicroGRelease?>,
    private val microGMessageState: MutableState<String>,
    private val showMicroGPromptState: MutableState<Boolean>,
    private val notificationsOpenState: MutableState<Boolean>,
    private val sourcesSectionState: MutableState<Int>,
    private val profilesState: MutableState<List<JSONObject>>,
    private val remoteJobsState: MutableState<List<JSONObject>>,
    private val remoteBatchesState: MutableState<List<JSONObject>>,
    private val upcomingState: MutableState<List<JSONObject>>,
    private val remoteSettingsState: MutableState<JSONObject>,
    private val remotePrefsState: MutableState<JSONObject>,
    private val lastSyncState: MutableLongState,
    private val syncFailureCountState: MutableIntState,
    private val busyState: MutableState<Boolean>,
    private val profileErrorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Without a local override, the profile's auto_patch flag decides the current value
        val selected: Boolean = autoOverridesState.value[pkg]
            ?: (profile?.let { it.flag("auto_patch", false) } == true)
        // The request asks for the opposite of the current value: with no override and auto_patch
        // true, selected is true and enabled = false is sent; a null profile gives selected =
        // false, so enabling is requested.
        MainActivity.setAutomatic(
            autoOverridesState,
            relay,
            cache,
            syncProjection,
            sync,
            syncRunningState,
            refreshingState,
            catalogState,
            tabState,
            lastCatalogState,
            lastSettingsState,
            activity,
            scope,
            handledCommandsState,
            readyFilesState,
            installInFlightState,
            installQueueState,
            statusState,
            installBatchSizeState,
            systemInstallPendingState,
            microGBusyState,
            microGReleaseState,
            microGMessageState,
            showMicroGPromptState,
            notificationsOpenState,
            sourcesSectionState,
            profilesState,
            remoteJobsState,
            remoteBatchesState,
            upcomingState,
            remoteSettingsState,
            remotePrefsState,
            lastSyncState,
            syncFailureCountState,
            busyState,
            profileErrorState,
            pkg,
            !selected,
        )
    }
}

/**
 * Turns automatic preparation on or off for one package on the relay, then reloads state and
 * reports the result in status. The local override shows the new value at once; the work runs in
 * [scope] with [busy] set, a failure shown in [profileError].
 */
internal fun MainActivity.Atelier.setAutomatic(
    autoOverrides: MutableState<Map<String, Boolean>>,
    relay: Relay,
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
    busy: MutableState<Boolean>,
    profileError: MutableState<String>,
    pkg: String,
    enabled: Boolean,
) {
    // Set before the coroutine starts so the switch flips immediately; a tap made before the
    // override is removed reads this value.
    autoOverrides.value += pkg to enabled
    // If the request or refresh throws, the remaining lines of the block are skipped and the
    // override stays in place.
    runAtelier(scope, busy, status, profileError) {
        // The blocking relay call runs on the IO dispatcher; the reply must be a JSON object,
        // otherwise the JSONObject constructor throws JSONException.
        val result = withContext(Dispatchers.IO) {
            // The body is {"enabled": true} or {"enabled": false}, posted to a path built from the
            // package name.
            JSONObject(relay.request("/api/profiles/$pkg/automatic", "POST", JSONObject().put("enabled", enabled)))
        }
        // Awaited before the override is removed, so the reloaded profiles are in place by the
        // time the override stops masking them.
        refresh(
            syncCache, syncProjection, preferences, syncRunning, refreshing, catalog,
            tab, lastCatalog, lastSettings, activity, relay, scope, handledCommands,
            readyFiles, installInFlight, installQueue, status, installBatchSize,
            systemInstallPending, microGBusy, microGRelease, microGMessage,
            showMicroGPrompt, notificationsOpen, sourcesSection, profiles,
            remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs,
            lastSync, syncFailureCount, force = true,
        )
        // Removing the key makes invoke fall back to the refreshed profile's auto_patch flag.
        autoOverrides.value -= pkg
        // Disabling ignores the reply; when enabling, a missing "check_started" reads as false and
        // gives the plain message.
        status.value = when {
            !enabled -> "Préparations automatiques désactivées."
            result.optBoolean("check_started") -> "Automatique activé · recherche de mise à jour lancée."
            else -> "Automatique activé."
        }
    }
}
