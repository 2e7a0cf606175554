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
 * Turns automatic preparation on or off for one package on the relay, then reloads state and
 * reports the result in status.
 */
private class SetAutomaticAction(
    private val pkg: String,
    private val enabled: Boolean,
    private val relay: Relay,
    private val syncCache: MainSyncCache,
    private val syncProjection: MutableMap<String, String>,
    private val preferences: PreferencesSync,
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
    private val syncFailureCount: MutableIntState,
    private val autoOverrides: MutableState<Map<String, Boolean>>,
) {
    suspend operator fun invoke() {
        // Runs the blocking relay request off the caller's dispatcher. A failed request, or a
        // reply that isn't a JSON object, throws here before any state changes.
        val result = withContext(Dispatchers.IO) {
            JSONObject(relay.request("/api/profiles/$pkg/automatic", "POST", JSONObject().put("enabled", enabled)))
        }
        refresh(
            syncCache, syncProjection, preferences, syncRunning, refreshing, catalog,
            tab, lastCatalog, lastSettings, activity, relay, scope, handledCommands,
            readyFiles, installInFlight, installQueue, status, installBatchSize,
            systemInstallPending, microGBusy, microGRelease, microGMessage,
            showMicroGPrompt, notificationsOpen, sourcesSection, profiles,
            remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs,
            lastSync, syncFailureCount, force = true,
        )
        // Dropped only after the refresh returns, so if the request or refresh throws, the local
        // override for pkg stays.
        autoOverrides.value -= pkg
        // Set after the refresh, so this is the last status this action writes.
        status.value = when {
            !enabled -> "Préparations automatiques désactivées."
            // A missing or non-boolean "check_started" counts as false.
            result.optBoolean("check_started") -> "Automatique activé · recherche de mise à jour lancée."
            else -> "Automatique activé."
        }
    }
}
