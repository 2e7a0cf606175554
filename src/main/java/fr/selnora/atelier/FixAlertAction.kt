/*
 * Turns one alert entry into a one-argument callback that takes the chosen fix and forwards it to
 * MainActivity.handleAlertAction, along with a small payload built from the entry. The relay,
 * caches, coroutine scope and many Compose state holders are only stored and then passed straight
 * through in the order handleAlertAction expects. The callback keeps no state of its own and does
 * no work beyond building that payload.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.File

/**
 * The constructor stores references to the caller's state holders, so handleAlertAction reads and
 * writes the same MutableState objects the caller observes.
 */
internal class FixAlertAction(
    private val entry: JSONObject,
    private val notificationsOpen: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val sourcesSection: MutableState<Int>,
    private val activity: MainActivity,
    private val relay: Relay,
    private val status: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val profileError: MutableState<String>,
    private val versionChosen: MutableState<Boolean>,
    private val editing: MutableState<String>,
    private val publisherFor: MutableState<String>,
    private val publisherConfirm: MutableState<Pair<String, List<String>>?>,
    private val recoveryBusy: MutableState<Set<String>>,
    private val syncCache: MainSyncCache,
    private val syncProjection: Map<String, String>,
    private val preferences: PreferencesSync,
    private val syncRunning: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val catalog: MutableState<JSONObject>,
    private val lastCatalog: MutableLongState,
    private val lastSettings: MutableLongState,
    private val handledCommands: MutableState<Set<String>>,
    private val readyFiles: MutableState<List<File>>,
    private val installInFlight: MutableState<Boolean>,
    private val installQueue: MutableState<List<String>>,
    private val installBatchSize: MutableIntState,
    private val systemInstallPending: MutableState<Boolean>,
    private val microGBusy: MutableState<Boolean>,
    private val microGRelease: MutableState<MicroGRelease?>,
    private val microGMessage: MutableState<String>,
    private val showMicroGPrompt: MutableState<Boolean>,
    private val profiles: MutableState<List<JSONObject>>,
    private val remoteJobs: MutableState<List<JSONObject>>,
    private val remoteBatches: MutableState<List<JSONObject>>,
    private val upcoming: MutableState<List<JSONObject>>,
    private val remoteSettings: MutableState<JSONObject>,
    private val remotePrefs: MutableState<JSONObject>,
    private val lastSync: MutableLongState,
    private val syncFailureCount: MutableIntState
) : (String) -> Unit {
    // The fix is the only input that changes from call to call, so one instance can serve several
    // fix choices for the same entry.
    override fun invoke(fix: String) {
        // Only the identifying fields of the alert entry are passed on.
        val payload = JSONObject()
            .put("package", entry.optString("package"))
            .put("job_id", entry.optString("job_id"))
            .put("version", entry.optString("version"))
        // The arguments are positional and many share a type, such as MutableState<Boolean> or
        // MutableLongState. Reordering them here or in handleAlertAction would still compile but
        // would swap state silently; fix and payload come last.
        MainActivity.handleAlertAction(notificationsOpen, tab, sourcesSection, activity, relay, status, scope, busy, profileError, versionChosen, editing, publisherFor, publisherConfirm, recoveryBusy, syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, lastCatalog, lastSettings, handledCommands, readyFiles, installInFlight, installQueue, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount, fix, payload)
    }
}
