package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Click handler that flips automatic patching for one package; all state holders go through to
 * MainActivity.setAutomatic unchanged.
 */
internal class SetAutomaticAction(
    private val pkg: String,
    private val profile: JSONObject?,
    private val autoOverridesState: MutableState<Map<String, Boolean?>>,
    private val relay: Relay,
    private val cache: MainSyncCache,
    private val syncProjection: Map<String, String?>,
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
    // Reads the current value from state at click time, not at construction, so repeated taps keep
    // alternating.
    override fun invoke() {
        // Without a local override, the profile's auto_patch flag decides the current value
        val selected: Boolean = autoOverridesState.value.get(pkg)
            ?: (profile?.let({ flag(it, "auto_patch", false) }) == true)
        // Arguments are positional, so their order must match setAutomatic's parameters. The last
        // one is the negated current value. For example, with no override and auto_patch true in
        // the profile, this sends false.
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
