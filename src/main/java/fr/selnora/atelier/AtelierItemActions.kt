package fr.selnora.atelier

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Builds one activity row per job. Most parameters pass through unchanged to the action objects
 * created below.
 */
class AtelierItemActions(
    private val items: List<*>,
    private val relay: Relay,
    private val installedJobs: Set<String>,
    private val reinstallJobs: Set<String>,
    private val localApkJobs: Set<String>,
    private val activity: MainActivity,
    private val tabDelegate: MutableIntState,
    private val scope: CoroutineScope,
    private val exportFolder: ManagedActivityResultLauncher<*, *>,
    private val jobs: List<*>,
    private val batches: List<*>,
    private val notificationsOpenDelegate: MutableState<*>,
    private val sourcesSectionDelegate: MutableState<*>,
    private val syncCache: MainSyncCache,
    private val preferences: PreferencesSync,
    private val installInFlightDelegate: MutableState<*>,
    private val installQueueDelegate: MutableState<*>,
    private val installBatchSizeDelegate: MutableIntState,
    private val syncProjection: Map<*, *>,
    private val catalogDelegate: MutableState<*>,
    private val recoveryBusyDelegate: MutableState<*>,
    private val liveLogJobDelegate: MutableState<*>,
    private val statusDelegate: MutableState<*>,
    private val busyDelegate: MutableState<*>,
    private val profileErrorDelegate: MutableState<*>,
    private val recoveryConfirmDelegate: MutableState<*>,
    private val exportPendingDelegate: MutableState<*>,
    private val taskDetailsDelegate: MutableState<*>,
    private val versionChosenDelegate: MutableState<*>,
    private val editingDelegate: MutableState<*>,
    private val publisherForDelegate: MutableState<*>,
    private val publisherConfirmDelegate: MutableState<*>,
    private val syncRunningDelegate: MutableState<*>,
    private val refreshingDelegate: MutableState<*>,
    private val lastCatalogDelegate: MutableLongState,
    private val lastSettingsDelegate: MutableLongState,
    private val handledCommandsDelegate: MutableState<*>,
    private val readyFilesDelegate: MutableState<*>,
    private val systemInstallPendingDelegate: MutableState<*>,
    private val microGBusyDelegate: MutableState<*>,
    private val microGReleaseDelegate: MutableState<*>,
    private val microGMessageDelegate: MutableState<*>,
    private val showMicroGPromptDelegate: MutableState<*>,
    private val profilesDelegate: MutableState<*>,
    private val remoteJobsDelegate: MutableState<*>,
    private val remoteBatchesDelegate: MutableState<*>,
    private val upcomingDelegate: MutableState<*>,
    private val remoteSettingsDelegate: MutableState<*>,
    private val remotePrefsDelegate: MutableState<*>,
    private val lastSyncDelegate: MutableLongState,
    private val syncFailureCountDelegate: MutableIntState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Entries must be JSONObject and carry a string "id", otherwise the cast or getString
        // throws during composition.
        val job = items[index] as JSONObject
        // optString never returns null, so the package-name fallback applies only when the
        // catalog, its "apps" object or the package entry is missing. A present entry without
        // "name" gives optString's default instead.
        val jobId = job.getString("id")
        // Display name from the catalog, falling back to the package name
        val appLabel = (catalogDelegate.value as JSONObject?)?.optJSONObject("apps")?.optJSONObject(job.optString("package"))
            ?.optString("name")
            ?: job.optString("package")
        MutationFeedback("activity:$jobId")
        // recoveryBusyDelegate must hold a Collection. Membership is reread on every
        // recomposition, so the row follows recovery state.
        OtherPreparationRow(
            job = job,
            appLabel = appLabel,
            relay = relay,
            installed = jobId in installedJobs,
            reinstallNeeded = jobId in reinstallJobs,
            durableLocalApk = jobId in localApkJobs,
            recoveryBusy = jobId in (recoveryBusyDelegate.value as Collection<*>),
            onLog = remember(jobId) { LiveLogAction(jobId, liveLogJobDelegate) },
            onOpen = remember(activity, tabDelegate, jobId, job) { OpenTabAction(jobId, job, activity, statusDelegate, tabDelegate) },
            onRecover = remember(scope, activity, jobId) {
                // remember rebuilds this action only when scope, activity or jobId changes. The
                // delegates passed in stay as captured on first composition for those keys.
                RecoveryAction(
                    jobId,
                    recoveryBusyDelegate,
                    statusDelegate,
                    activity,
                    scope,
                    busyDelegate,
                    profileErrorDelegate
                )
            },
            onRecoverConfirm = remember(jobId) { RecoveryConfirmAction(jobId, recoveryConfirmDelegate) },
            onExport = remember(activity, exportFolder, scope, jobId) {
                // Same capture rule applies: the delegates are fixed until activity, exportFolder,
                // scope or jobId changes.
                ExportAction(
                    jobId,
                    activity,
                    exportPendingDelegate,
                    exportFolder,
                    statusDelegate,
                    scope,
                    busyDelegate,
                    profileErrorDelegate
                )
            },
            onDetails = remember(jobId) { TaskDetailsAction(jobId, taskDetailsDelegate) },
            onBatch = remember(jobs, batches, activity, jobId) { BatchAction(jobId, jobs, batches, activity, statusDelegate) },
            onMenu = remember(
                notificationsOpenDelegate, tabDelegate, sourcesSectionDelegate, scope, activity, relay,
                syncCache, preferences, installInFlightDelegate, installQueueDelegate, installBatchSizeDelegate,
                syncProjection, job, jobId
            ) {
                // Only the listed keys rebuild the menu action. Delegates absent from the key
                // list, such as statusDelegate or catalogDelegate, stay as first captured. Keying
                // on job rebuilds it whenever a different job object fills this row.
                ItemMenuAction(
                    job, jobId, notificationsOpenDelegate,
                    tabDelegate, sourcesSectionDelegate, activity, relay, statusDelegate, scope, busyDelegate,
                    profileErrorDelegate, versionChosenDelegate, editingDelegate, publisherForDelegate,
                    publisherConfirmDelegate, recoveryBusyDelegate, syncCache, syncProjection, preferences,
                    syncRunningDelegate, refreshingDelegate, catalogDelegate, lastCatalogDelegate,
                    lastSettingsDelegate, handledCommandsDelegate, readyFilesDelegate,
                    installInFlightDelegate, installQueueDelegate,
                    installBatchSizeDelegate, systemInstallPendingDelegate, microGBusyDelegate,
                    microGReleaseDelegate, microGMessageDelegate, showMicroGPromptDelegate,
                    profilesDelegate, remoteJobsDelegate, remoteBatchesDelegate,
                    upcomingDelegate, remoteSettingsDelegate, remotePrefsDelegate, lastSyncDelegate,
                    syncFailureCountDelegate,
                )
            },
        )
    }
}
