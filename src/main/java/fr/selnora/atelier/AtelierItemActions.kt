/*
 * Renders one job entry of a lazy list as a preparation row and connects each of the row's actions
 * to an action object. An instance is built from the whole item list, three sets of job ids and
 * many shared Compose state holders, and the list calls invoke with an index for each item. invoke
 * reads the JSON job at that index and derives a display label and status flags from the sets and
 * the catalog. It then passes remembered callbacks that receive the same state holders, so every
 * row and the rest of the screen share one set of values.
 */
package fr.selnora.atelier

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.File

/**
 * Keeps no state of its own. Each field is either a read-only snapshot (the lists, id sets and
 * sync projection) or a state holder passed in by the caller and handed on to the actions built
 * here.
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
    private val exportFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val jobs: List<JSONObject>,
    private val batches: List<JSONObject>,
    private val notificationsOpenDelegate: MutableState<Boolean>,
    private val sourcesSectionDelegate: MutableState<Int>,
    private val syncCache: MainSyncCache,
    private val preferences: PreferencesSync,
    private val installInFlightDelegate: MutableState<Boolean>,
    private val installQueueDelegate: MutableState<List<String>>,
    private val installBatchSizeDelegate: MutableIntState,
    private val syncProjection: Map<String, String>,
    private val catalogDelegate: MutableState<JSONObject>,
    private val recoveryBusyDelegate: MutableState<Set<String>>,
    private val liveLogJobDelegate: MutableState<String?>,
    private val statusDelegate: MutableState<String>,
    private val busyDelegate: MutableState<Boolean>,
    private val profileErrorDelegate: MutableState<String>,
    private val recoveryConfirmDelegate: MutableState<String?>,
    private val exportPendingDelegate: MutableState<String>,
    private val taskDetailsDelegate: MutableState<String?>,
    private val versionChosenDelegate: MutableState<Boolean>,
    private val editingDelegate: MutableState<String>,
    private val publisherForDelegate: MutableState<String>,
    private val publisherConfirmDelegate: MutableState<Pair<String, List<String>>?>,
    private val syncRunningDelegate: MutableState<Boolean>,
    private val refreshingDelegate: MutableState<Boolean>,
    private val lastCatalogDelegate: MutableLongState,
    private val lastSettingsDelegate: MutableLongState,
    private val handledCommandsDelegate: MutableState<Set<String>>,
    private val readyFilesDelegate: MutableState<List<File>>,
    private val systemInstallPendingDelegate: MutableState<Boolean>,
    private val microGBusyDelegate: MutableState<Boolean>,
    private val microGReleaseDelegate: MutableState<MicroGRelease?>,
    private val microGMessageDelegate: MutableState<String>,
    private val showMicroGPromptDelegate: MutableState<Boolean>,
    private val profilesDelegate: MutableState<List<JSONObject>>,
    private val remoteJobsDelegate: MutableState<List<JSONObject>>,
    private val remoteBatchesDelegate: MutableState<List<JSONObject>>,
    private val upcomingDelegate: MutableState<List<JSONObject>>,
    private val remoteSettingsDelegate: MutableState<JSONObject>,
    private val remotePrefsDelegate: MutableState<JSONObject>,
    private val lastSyncDelegate: MutableLongState,
    private val syncFailureCountDelegate: MutableIntState,
) {
    // Composes the row for items[index], so index must be within the list's bounds, because the
    // list is indexed with no check.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every element is cast to JSONObject, so a list holding anything else throws
        // ClassCastException here.
        val job = items[index] as JSONObject
        // The id is required: getString throws JSONException when a job has no "id".
        val jobId = job.getString("id")
        // Display name from the catalog, falling back to the package name
        val appLabel = catalogDelegate.value.optJSONObject("apps")?.optJSONObject(job.optString("package"))
            ?.optString("name")
            ?: job.optString("package")
        // The key is the job id with an "activity:" prefix, so a job with id 42 uses
        // "activity:42".
        MutationFeedback("activity:$jobId")
        // The three status flags are plain lookups in sets captured when this object was built.
        // recovering reads recoveryBusyDelegate.value during composition, so the row recomposes
        // when that set changes. Each callback is wrapped in remember with its own keys, so it is
        // rebuilt only when one of those keys changes, for example when this slot shows a
        // different jobId, and is reused otherwise.
        OtherPreparationRow(
            job = job,
            name = appLabel,
            relay = relay,
            installed = jobId in installedJobs,
            reinstall = jobId in reinstallJobs,
            localApk = jobId in localApkJobs,
            recovering = jobId in recoveryBusyDelegate.value,
            onLogs = remember(jobId) { SetLiveLogJob(jobId, liveLogJobDelegate) },
            onInstall = remember(activity, tabDelegate, jobId, job) { InstallOrRecoverAction(jobId, job, activity, statusDelegate, tabDelegate) },
            onRetry = remember(scope, activity, jobId) {
                // The recovery action receives the same recoveryBusyDelegate that the recovering
                // flag reads, along with the shared busy, status and profile error holders.
                RecoverTaskAction(
                    jobId,
                    recoveryBusyDelegate,
                    statusDelegate,
                    activity,
                    scope,
                    busyDelegate,
                    profileErrorDelegate
                )
            },
            onRestart = remember(jobId) { SetRecoveryConfirm(jobId, recoveryConfirmDelegate) },
            onExport = remember(activity, exportFolder, scope, jobId) {
                // The folder picker launcher is a remember key, so a new launcher instance
                // produces a new export action.
                ExportApkAction(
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
            onDetails = remember(jobId) { SetTaskDetails(jobId, taskDetailsDelegate) },
            onDismiss = remember(jobs, batches, activity, jobId) { DismissActivityAction(jobId, jobs, batches, activity, statusDelegate) },
            onFix = remember(
                notificationsOpenDelegate, tabDelegate, sourcesSectionDelegate, scope, activity, relay,
                syncCache, preferences, installInFlightDelegate, installQueueDelegate, installBatchSizeDelegate,
                syncProjection, job, jobId
            ) {
                // The job is serialized and parsed again before job_id is added, so the shared
                // object in items stays unchanged. A job with id 42 gives a copy that also holds
                // "job_id": "42". The copy is made once for each set of remember keys, not on
                // every recomposition.
                FixAlertAction(
                    JSONObject(job.toString()).put("job_id", jobId), notificationsOpenDelegate,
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
