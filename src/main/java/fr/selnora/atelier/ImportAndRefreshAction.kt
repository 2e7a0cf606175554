/*
 * Finishes an import in a fixed order. It persists the previewed import through the activity on
 * the IO dispatcher, clears the stored export review, runs the shared refresh with every state
 * holder it needs plus a true flag, and then sets a status message. The class holds no state of
 * its own; it only carries the screen's state objects through to refresh. Because the status text
 * is written after refresh returns, any status set by then is replaced.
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

class ImportAndRefreshAction(
    private val relay: Relay,
    private val activity: MainActivity,
    private val preview:
    JSONObject,
    private val syncCache: MainSyncCache,
    private val syncProjection: Map<String, String>,
    private val preferences: PreferencesSync,
    private val syncRunning: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val catalog: MutableState<JSONObject>,
    private val tab: MutableIntState,
    private val lastCatalog: MutableLongState,
    private val lastSettings: MutableLongState,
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
) {
    suspend fun run() {
        // This save is awaited first, so the preview is stored before the vault entry is cleared
        // and refresh starts. If it throws, nothing after it runs.
        withContext(Dispatchers.IO) { activity.saveImportPreview(preview) }
        // Clears export_review by writing an empty string rather than removing the key.
        relay.vault.set("export_review", "")
        // Arguments are positional and must follow refresh's parameter order. Several share a
        // type, such as the four List<JSONObject> states and the three MutableLongState
        // timestamps, so swapping two of them would still compile. The trailing true is a flag
        // whose meaning is defined inside refresh.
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
            syncFailureCount,
            true,
        )
        status.value = "Import enregistré. Les sélections seront appliquées après chargement des catalogues."
    }
}
