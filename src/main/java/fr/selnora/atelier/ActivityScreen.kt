/*
 * Builds the Installation and Activité tabs, both drawn from the mutable states that MainActivity
 * holds. rememberReadyState gives each tab a ReadyState: the ready-file records, reloaded off the
 * main thread whenever the ready files change, are turned into sets of job ids (installed, to
 * reinstall, APK on the phone), alongside the export-folder picker and the pending removal.
 * InstallScreen works through an install queue: next() takes the head job, launches
 * InstallActivity, and the result callback reloads the lists and calls next() again until the
 * queue is empty. ActivityScreen merges server jobs and batches with OptimisticActions, draws each
 * batch as a QueueCard, then lists unbatched jobs, APKs to fetch, set-aside builds and reports.
 * User actions run through MainActivity.runAtelier on the activity's lifecycleScope, so they keep
 * running when the tab is left.
 */
package fr.selnora.atelier

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Short aliases for the two label holders that the screens below read their texts and icons from.
 */
private val Labels = MainActivityLabels
private val Queue = PreparationQueueLabels

/**
 * What the Activité tab and the Installation tab share: the ready APKs kept on the phone (their
 * records and which jobs they make installed, to reinstall or exportable), the folder picker of
 * the APK exports and the job whose ready APK the user asked to remove.
 */
private class ReadyState(
    val records: MutableState<List<JSONObject>>,
    val exportPending: MutableState<String>,
    val exportFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    val discardReady: MutableState<JSONObject?>,
) {
    /**
     * A getter, so the set is rebuilt from the current records on every read. optBoolean treats a
     * missing key as false, so a record without "installed" is left out. getString("job") throws
     * if a record has no "job" key.
     */
    val installed get() = records.value.filter { it.optBoolean("installed") }.map { it.getString("job") }.toSet()
    /**
     * Job ids whose record asks for a reinstall; QueueItem then labels its install button
     * "Réinstaller" even when the job is not in installed.
     */
    val reinstall get() = records.value.filter { it.optBoolean("reinstall_required") }.map { it.getString("job") }.toSet()
    /**
     * Job ids whose APK file is on the phone and not discarded. For example, a record with
     * _apk_present true and discarded true is left out, so that job shows neither export nor
     * install.
     */
    val local get() = records.value.filter { it.optBoolean("_apk_present") && !it.optBoolean("discarded") }.map { it.getString("job") }.toSet()
}

/**
 * Every screen that calls this builds its own copy; InstallScreen and ActivityScreen do not share
 * the remembered states, only the activity's states they both read.
 */
@Composable
private fun rememberReadyState(activity: MainActivity, scope: CoroutineScope): ReadyState {
    // Starts empty, so until the first load finishes the screen shows no installed, reinstall or
    // local marks.
    val records = remember { mutableStateOf(emptyList<JSONObject>()) }
    // The records follow the ready files that each refresh lists.
    androidx.compose.runtime.LaunchedEffect(activity.readyFiles.value) { records.value = withContext(Dispatchers.IO) { ReadyUpdates.records(activity) } }
    // Starts as an empty string; ExportApkAction and exportFolderJob both receive it, so it
    // carries what is pending across the folder-picker round trip.
    val exportPending = remember { mutableStateOf("") }
    // Read once, at the first composition; it is handed to exportFolderJob but kept out of
    // ReadyState.
    val exportPath = remember { mutableStateOf(ApkExports.folder(activity)) }
    // A cancelled picker returns a null uri, and then nothing runs.
    val exportFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) MainActivity.runAtelier(scope, activity.busy, activity.status, activity.profileError) {
            exportFolderJob(activity, uri, activity.relay, exportPath, exportPending, activity.status)
        }
    }
    // Null means no removal was asked; DiscardReadyDialog draws nothing in that case.
    val discardReady = remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on the launcher, so a new ReadyState is built only when the launcher changes. The
    // MutableStates inside are the same remembered objects, so reading their .value stays live.
    return remember(exportFolder) { ReadyState(records, exportPending, exportFolder, discardReady) }
}

/** Asks whether to remove a ready APK only, or to remove it and patch the app again. */
@Composable
private fun DiscardReadyDialog(activity: MainActivity, ready: ReadyState, scope: CoroutineScope) {
    // The dialog exists only while a record is pending removal.
    val item = ready.discardReady.value ?: return
    val a = activity
    // Clears the pending record before launching, so the dialog closes at once while the removal
    // is still running in the coroutine.
    fun run(block: suspend () -> Unit) {
        ready.discardReady.value = null
        MainActivity.runAtelier(scope, a.busy, a.status, a.profileError, block)
    }
    AlertDialog(
        onDismissRequest = { ready.discardReady.value = null },
        title = Labels.discardReadyTitle,
        text = Labels.discardReadyText,
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                // retryInstall gets every activity state it may need, so it can remove the APK,
                // start patching again and refresh the lists and sync data itself.
                AgentTextButton("discard.rebuild", "Retirer et repatcher", {
                    run { retryInstall(item, a, a.relay, a.readyFiles, ready.records, a.status, a.tab, a.syncCache, a.syncProjection, a.preferences, a.syncRunning, a.refreshing, a.catalog, a.lastCatalog, a.lastSettings, scope, a.handledCommands, a.installInFlight, a.installQueue, a.installBatchSize, a.systemInstallPending, a.microGBusy, a.microGRelease, a.microGMessage, a.showMicroGPrompt, a.notificationsOpen, a.sourcesSection, a.profiles, a.remoteJobs, a.remoteBatches, a.upcoming, a.remoteSettings, a.remotePrefs, a.lastSync, a.syncFailureCount) }
                }, content = Labels.discardAndRepatchLabel)
                // Removes the ready APK and refreshes, without starting a new preparation.
                AgentTextButton("discard.only", "Retirer seulement", {
                    run { discardJobAndRefresh(a, item, a.readyFiles, ready.records, a.syncCache, a.syncProjection, a.preferences, a.syncRunning, a.refreshing, a.catalog, a.tab, a.lastCatalog, a.lastSettings, a.relay, scope, a.handledCommands, a.installInFlight, a.installQueue, a.status, a.installBatchSize, a.systemInstallPending, a.microGBusy, a.microGRelease, a.microGMessage, a.showMicroGPrompt, a.notificationsOpen, a.sourcesSection, a.profiles, a.remoteJobs, a.remoteBatches, a.upcoming, a.remoteSettings, a.remotePrefs, a.lastSync, a.syncFailureCount) }
                }, content = Labels.discardOnlyLabel)
            }
        },
        dismissButton = { AgentTextButton("discard.keep", "Conserver", { ready.discardReady.value = null }, content = Labels.keepReadyLabel) },
    )
}

/**
 * The Installation tab: the ready APKs of this phone, installed one by one ("Tout installer" goes
 * through the installer for each in turn), saved to the APK folder or removed.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun InstallScreen(activity: MainActivity) {
    // Actions outlive the tab (removing the last ready APK closes Installation): the activity's scope.
    val scope = activity.lifecycleScope
    // This screen's own ReadyState; its records reload each time activity.readyFiles changes.
    val ready = rememberReadyState(activity, scope)
    val files = activity.readyFiles.value
    // Declared before the launcher because the launcher's callback calls next, and next launches
    // that same launcher; the two closures refer to each other.
    lateinit var next: () -> Unit
    // Each installation that ends gives the lists anew, then the next APK of the queue.
    val installer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        MainActivity.runAtelier(scope, activity.busy, activity.status, activity.profileError) {
            // Lists are reloaded first, so the next install and the screen both see the outcome of
            // the one that just ended.
            reloadReadyLists(activity, activity.readyFiles, ready.records)
            // The user left to settle a signing conflict: the rest of the queue waits.
            if (result.data?.getBooleanExtra("batch_pause", false) == true) activity.installQueue.value = emptyList()
            // Called after every result, success or not, so the queue keeps moving until it is
            // empty or paused.
            next()
        }
    }
    // installInFlight follows whether anything was left when next() ran. For a queue [a, b]: a is
    // launched and [b] remains; after a's result b is launched and [] remains; after b's result
    // installInFlight turns false.
    next = {
        val queue = activity.installQueue.value
        activity.installInFlight.value = queue.isNotEmpty()
        if (queue.isNotEmpty()) {
            activity.installQueue.value = queue.drop(1)
            // The job id goes to InstallActivity as the "install" extra.
            installer.launch(Intent(activity, InstallActivity::class.java).putExtra("install", queue.first()))
        }
    }
    // Each ready file's name without its extension is taken as the job id, the same value the
    // records keep under "job".
    val jobs = files.map { it.nameWithoutExtension }
    // Set when "Tout installer" starts, so progress counts against the batch's starting size.
    val size = activity.installBatchSize.intValue
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            // Packages of the records whose file is present, preferring source_package over
            // package, with duplicates removed. Progress is size minus the jobs still queued: with
            // a batch of 3 and 2 left after the first launch, it reads "Installation 1 sur 3".
            UpdatesCard(
                ready.records.value.filter { it.getString("job") in jobs }.map { it.optString("source_package").ifBlank { it.optString("package") } }.distinct(),
                emptyList(), activity.relay, activity.installInFlight.value,
                if (activity.installInFlight.value) "Installation ${size - activity.installQueue.value.size} sur $size" else "",
            ) {
                // Queues every ready file in list order and stores the count before starting the
                // first.
                activity.installQueue.value = jobs
                activity.installBatchSize.intValue = jobs.size
                next()
            }
        }
        // AtelierFileItem returns an item content, applied here to the lazy item scope and the
        // index.
        items(files.size) { index ->
            AtelierFileItem(files, activity.relay, activity, ready.exportFolder, scope, activity.catalog, ready.reinstall, ready.exportPending, activity.status, activity.busy, activity.profileError, ready.discardReady)(this, index)
        }
    }
    // Drawn outside the LazyColumn so the dialog sits over the whole tab.
    DiscardReadyDialog(activity, ready, scope)
}

/** Name of [pkg] in the catalog, or the package itself. */
private fun appName(activity: MainActivity, pkg: String) =
    activity.catalog.value.optJSONObject("apps")?.optJSONObject(pkg)?.optString("name")?.takeIf { it.isNotBlank() } ?: pkg

/**
 * The Activité tab: each support batch with its items in the order of the queue (status,
 * progress, live log, pause, resume, cancel, restart, details, export, removal), the APKs that the
 * server prepared and this phone still has to fetch, and the dialogs of a preparation.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun ActivityScreen(activity: MainActivity) {
    // The activity's scope, so actions started here go on after the tab leaves composition.
    val scope = activity.lifecycleScope
    val ready = rememberReadyState(activity, scope)
    // Collected so that the job and batch lists below are recomputed whenever an optimistic action
    // changes.
    val revision by OptimisticActions.revision.collectAsState()
    // What the user asked and the server has not confirmed yet shows at once.
    val allJobs = remember(activity.remoteJobs.value, revision) { OptimisticActions.jobs(activity, activity.remoteJobs.value) }
    // Jobs flagged activity_hidden = 1 are left out of the lists, but they stay in allJobs so byId
    // can still resolve them for batch items.
    val jobs = allJobs.filter { it.optInt("activity_hidden") != 1 }
    // Cancelled batches and batches with no items are dropped.
    val batches = remember(activity.remoteBatches.value, revision) { OptimisticActions.batches(activity, activity.remoteBatches.value) }
        .filter { it.optString("status") != "cancelled" && (it.optJSONArray("items")?.length() ?: 0) > 0 }
    // Built from allJobs, hidden ones included, because batch items and dialogs look their job up
    // by id.
    val byId = allJobs.associateBy { it.optString("id") }
    // Jobs the server reports as ready that have no local detail yet; these still have to be
    // fetched.
    val fetch = jobs.filter { it.optString("status") == "ready" && ReadyUpdates.detail(activity, it.optString("id")) == null }
    // The reports still to handle, each opened here to be diagnosed or sent; the reports centre manages them.
    val incidents = remember { mutableStateOf(emptyList<JSONObject>()) }
    // The report opened in ReportDialog; null when none is open.
    val incident = remember { mutableStateOf<JSONObject?>(null) }
    // Reloaded at the first composition and after every sync.
    LaunchedEffect(activity.lastSync.longValue) { loadIncidents(activity, incidents) }
    // Ignored reports are hidden here but stay in incidents for ReportDialog.
    val reports = incidents.value.filterNot { it.optBoolean("ignored") }
    // Loaded on the IO dispatcher after each sync; the list is empty until the first load ends.
    val blocks by produceState(emptyList<JSONObject>(), activity.lastSync.longValue) { value = withContext(Dispatchers.IO) { activity.loadBlocks() } }
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item(content = Labels.activityMutationFeedbackItem)
        // The hint shows only when there are neither batches nor visible jobs.
        if (batches.isEmpty() && jobs.isEmpty()) item(content = Labels.emptyQueueHintItem)
        // Keyed by batch id, so each card keeps its state when the batch order changes.
        items(batches, key = { it.optString("id") }) { batch -> QueueCard(activity, batch, byId, ready, scope) }
        // The preparations outside the batches (the server's automatic ones).
        val owned = batches.flatMap { batch -> batch.optJSONArray("items")?.objects().orEmpty().map { it.optString("job_id") } }.toSet()
        // Visible jobs that no batch item refers to. With batches holding jobs j1 and j2 and
        // visible jobs j1, j3, only j3 lands here.
        val others = jobs.filter { it.optString("id") !in owned }
        if (others.isNotEmpty()) item(content = Labels.otherPreparationsHeader)
        items(others.size) { index ->
            with(activity) {
                // AtelierItemActions returns an item content, applied to this lazy item scope and
                // the index.
                AtelierItemActions(
                    others, relay, ready.installed, ready.reinstall, ready.local, activity, tab, scope, ready.exportFolder, jobs, batches,
                    notificationsOpen, sourcesSection, syncCache, preferences, installInFlight, installQueue, installBatchSize, syncProjection,
                    catalog, recoveryBusy, liveLogJob, status, busy, profileError, recoveryConfirm, ready.exportPending, taskDetails,
                    versionChosen, editing, publisherFor, publisherConfirm, syncRunning, refreshing, lastCatalog, lastSettings,
                    handledCommands, readyFiles, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, profiles,
                    remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount,
                )(this@items, index)
            }
        }
        // The section appears only when at least one ready APK is missing on the phone.
        if (fetch.isNotEmpty()) {
            item(content = Labels.apksToFetchHeader)
            items(fetch.size) { index -> AtelierJobItem(fetch, activity, activity.tab, activity.relay, activity.catalog, activity.status)(this, index) }
        }
        // Set aside: the build the server proposes is older than the installed one; it waits until that changes.
        if (blocks.isNotEmpty()) item(content = Labels.setAsidePreparationsHeader)
        // Each set-aside entry shows the app name and the server's message.
        items(blocks.size) { index ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // appName falls back to the package itself when the catalog has no name for
                    // it.
                    Text(appName(activity, blocks[index].optString("package")), style = MaterialTheme.typography.titleSmall)
                    Text(blocks[index].optString("message"), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The header is always shown; the empty hint follows it when there is nothing to list.
        item(content = Labels.reportsHeader)
        if (reports.isEmpty()) item(content = Labels.noReportsItem)
        // AtelierItemCardContent gets incident, so an open report goes on to ReportDialog below.
        items(reports.size) { index -> AtelierItemCardContent(reports, activity, incident)(this, index) }
        // Only opens the reports centre; hiding reports is done there.
        item { AgentTextButton("activity.reports", "Gérer et masquer les rapports", { activity.notificationsOpen.value = true }, content = Labels.manageReportsLabel) }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shown only while some visible job is queued or running.
                if (jobs.any { it.optString("status") in listOf("queued", "running") }) AgentOutlinedButton("activity.cancelAll", "Annuler les préparations en cours", {
                    MainActivity.runAtelier(scope, activity.busy, activity.status, activity.profileError) { cancelRunning(activity, jobs) }
                }, content = Labels.cancelRunningPreparationsLabel)
                // Shown once at least one visible job has finished, failed or been cancelled; the
                // action is remembered until jobs or batches change.
                if (jobs.any { it.optString("status") in listOf("prepared", "failed", "cancelled") }) AgentTextButton(
                    "activity.dismissAll", "Retirer les tentatives terminées",
                    remember(jobs, batches) { DismissActivityAction("all", jobs, batches, activity, activity.status) },
                    content = Labels.clearFinishedAttemptsLabel,
                )
            }
        }
    }
    // Dialogs are drawn after the list, so they cover it.
    PreparationDialogs(activity, byId, ready, scope)
    ReportDialog(activity, incident, incidents)
}

/** Cancels on the server every preparation still waiting or running, and the phone's own work. */
private suspend fun cancelRunning(activity: MainActivity, jobs: List<JSONObject>) {
    // Server requests go out one after another on the IO dispatcher, only for jobs still queued or
    // running.
    withContext(Dispatchers.IO) {
        jobs.filter { it.optString("status") in listOf("queued", "running") }.forEach { jobCancelRequest(activity.relay, it.getString("id")) }
    }
    // The phone's own preparation work is cancelled after the server requests have gone out.
    PrepareWorker.cancel(activity)
    activity.status.value = "Préparations en cours annulées."
}

/** One support batch: its items with their controls, and the cancellation of the whole batch. */
@Composable
private fun QueueCard(activity: MainActivity, batch: JSONObject, jobs: Map<String, JSONObject>, ready: ReadyState, scope: CoroutineScope) {
    // The batch id scopes the feedback and the cancel control of this card.
    val id = batch.optString("id")
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Shows the result of the last action on this batch.
            MutationFeedback("batch:$id")
            // Items keep their order in the batch; an item whose job is not in the map gets null
            // and falls back on its own fields.
            batch.optJSONArray("items")?.objects().orEmpty().forEach { item -> QueueItem(activity, batch, item, jobs[item.optString("job_id")], ready, scope) }
            // The batch can be cancelled while any item is not yet prepared, failed or cancelled;
            // this uses the items' own status, not their jobs' status.
            if (batch.optJSONArray("items")?.objects().orEmpty().any { it.optString("status") !in listOf("prepared", "failed", "cancelled") })
                AgentTextButton("queue.$id.cancel", "Annuler le lot", {
                    MainActivity.runAtelier(scope, activity.busy, activity.status, activity.profileError) {
                        with(activity) {
                            // Cancels on the server and then refreshes the sync data and lists,
                            // using the activity's states.
                            cancelBatchAndRefresh(
                                relay, batch, syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, activity,
                                lifecycleScope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending,
                                microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs,
                                remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount,
                            )
                        }
                        // Set only after cancelBatchAndRefresh returns; a thrown error skips it.
                        activity.status.value = "Lot annulé."
                    }
                }, Modifier.align(Alignment.End), content = Labels.cancelBatchLabel)
        }
    }
}

/** One item of a batch: the app, its job's status and progress, and what can be done with it. */
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun QueueItem(activity: MainActivity, batch: JSONObject, item: JSONObject, job: JSONObject?, ready: ReadyState, scope: CoroutineScope) {
    // May be blank when the item has no job yet; the log and restart controls are hidden then.
    val jobId = item.optString("job_id")
    // Agent id prefix for this row, made from the batch id and the item position, for example
    // "queue.b1.2".
    val key = "queue.${batch.optString("id")}.${item.optInt("position")}"
    // The item's package first, then the job's, then an empty string.
    val pkg = item.optString("package").ifBlank { job?.optString("package").orEmpty() }
    val name = appName(activity, pkg)
    // The job's status takes priority over the item's.
    val status = job?.optString("status") ?: item.optString("status")
    val control = item.optString("control")
    // Terminal statuses; a done item loses its pause, resume, cancel and progress controls.
    val done = status in listOf("prepared", "failed", "cancelled")
    // Paused when the control asks for a pause (plain or forced) or when the item already reports
    // paused.
    val paused = control in listOf("pause", "force_pause") || item.optString("status") == "paused"
    // A fraction of -1 stands for a missing value; only finite values of 0 or more are kept, so
    // NaN and infinities leave no fraction.
    val fraction = job?.optJSONObject("telemetry")?.optDouble("fraction", -1.0)?.takeIf { it >= 0 && it.isFinite() }
    // One action per batch and item, called with "clear", "resume", "pause" or "cancel".
    val act = remember(batch, item) { BatchControlAction(batch, item, activity, activity.status) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIcon(pkg, activity.relay, 36.dp)
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleSmall)
            // The item's detail is shown only while an action is pending; otherwise a failed job
            // shows its reason, skipping blank text and the text "null".
            val detail = item.optString("detail").takeIf { it.isNotBlank() && item.optBoolean("action_pending") }
                ?: job?.optString("reason")?.takeIf { status == "failed" && it.isNotBlank() && it != "null" }
            // Status, percentage and detail are joined with " · ". The percentage is truncated:
            // 0.999 shows "99 %". If jobLabel returns "paused" unchanged, "En pause" is shown in
            // its place.
            Text(listOfNotNull(jobLabel(if (paused && !done) "paused" else status).let { if (it == "paused") "En pause" else it }, fraction?.takeIf { !done }?.let { "${(it * 100).toInt()} %" }, detail).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall, color = if (status == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (jobId.isNotBlank()) AgentIconButton("$key.logs", "Journal en direct · $name", remember(jobId) { SetLiveLogJob(jobId, activity.liveLogJob) }, content = Labels.liveLogIcon)
        if (done) AgentIconButton("$key.clear", "Retirer de l’activité · $name", { act("clear") }, content = Queue.removeFromActivityIcon)
    }
    // A determinate bar when a fraction is known, clamped to 0..1; otherwise an indeterminate bar
    // while running and not paused.
    if (!done && fraction != null) LinearProgressIndicator(progress = { fraction.toFloat().coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
    else if (status == "running" && !paused) LinearProgressIndicator(Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Details open only when the job is known.
        if (job != null) AgentTextButton("$key.details", "Détails du traitement · $name", remember(job) { SelectTaskAction(job, activity.taskDetails) }, content = Queue.taskDetailsLabel)
        if (!done && paused) AgentFilledTonalButton("$key.resume", "Reprendre · $name", { act("resume") }, content = Queue.resumeLabel)
        if (!done && !paused) AgentFilledTonalButton("$key.pause", "Pause · $name", { act("pause") }, contentPadding = PaddingValues(0.dp)) { Queue.pauseLabel() }
        if (!done) AgentOutlinedButton("$key.cancelItem", "Annuler · $name", { act("cancel") }, content = Queue.cancelItemLabel)
        // Restart is offered for running, failed or cancelled jobs, and first goes through the
        // confirmation in PreparationDialogs.
        if (jobId.isNotBlank() && status in listOf("running", "failed", "cancelled")) AgentTextButton("$key.restart", "Redémarrer · $name", remember(jobId) { SetRecoveryConfirm(jobId, activity.recoveryConfirm) }, content = Queue.restartLabel)
        // Export is offered only when the APK is on the phone.
        if (jobId in ready.local) AgentTextButton("$key.export", "Sauvegarder l’APK · $name",
            ExportApkAction(jobId, activity, ready.exportPending, ready.exportFolder, activity.status, scope, activity.busy, activity.profileError),
            content = Queue.saveApkLabel)
        // Install needs both a prepared job and a local APK; the item stands in when the job is
        // unknown.
        if (status == "prepared" && jobId in ready.local) AgentButton("$key.install", "Installer · $name",
            remember(jobId, job) { InstallOrRecoverAction(jobId, job ?: item, activity, activity.status, activity.tab) })
        { Text(if (jobId in ready.installed || jobId in ready.reinstall) "Réinstaller" else "Installer") }
    }
}

/** The live log in full screen, the details of a preparation, and the confirmation of a restart. */
@Composable
private fun PreparationDialogs(activity: MainActivity, jobs: Map<String, JSONObject>, ready: ReadyState, scope: CoroutineScope) {
    // The full-screen log of the chosen job; closing it clears liveLogJob.
    activity.liveLogJob.value?.let { id ->
        TaskLogsDialog(id, appName(activity, jobs[id]?.optString("package").orEmpty()), activity.relay) { activity.liveLogJob.value = null }
    }
    // A details dialog for the job whose id is in taskDetails; a job not in the map still shows
    // its id's log.
    activity.taskDetails.value?.let { id ->
        val job = jobs[id]
        val name = appName(activity, job?.optString("package").orEmpty())
        val close = { activity.taskDetails.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = Labels.taskDetailsTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(name, style = MaterialTheme.typography.titleMedium)
                    // The recipe version, when there is one, followed by the status label.
                    Text(listOfNotNull(job?.optJSONObject("recipe")?.optString("version")?.takeIf { it.isNotBlank() }, jobLabel(job?.optString("status").orEmpty())).joinToString(" · "))
                    job?.optString("reason")?.takeIf { it.isNotBlank() && it != "null" }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    TaskLogsInline(id, name, activity.relay)
                }
            },
            confirmButton = { AgentTextButton("details.close", "Fermer", close, content = Labels.closeDetailsLabel) },
            dismissButton = {
                Row {
                    // Closes the details before opening the live log, so only one of the two
                    // shows.
                    AgentTextButton("details.logs", "Journal en direct", { close(); activity.liveLogJob.value = id }, content = Labels.liveLogLabel)
                    // Offered only while the job is queued or running: the server is asked on the
                    // IO dispatcher first, then the local task is interrupted.
                    if (job?.optString("status") in listOf("queued", "running")) AgentTextButton("details.cancel", "Annuler la préparation", {
                        close()
                        MainActivity.runAtelier(scope, activity.busy, activity.status, activity.profileError) {
                            withContext(Dispatchers.IO) { jobCancelRequest(activity.relay, id) }
                            AtelierService.interruptTask(activity, id)
                            activity.status.value = "Préparation annulée."
                        }
                    }, content = Labels.cancelPreparationLabel)
                }
            },
        )
    }
    // Confirmation of a restart for the job id in recoveryConfirm.
    activity.recoveryConfirm.value?.let { id ->
        val close = { activity.recoveryConfirm.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = Labels.restartPreparationTitle,
            text = Labels.restartPreparationText,
            confirmButton = {
                AgentTextButton("restart.confirm", "Redémarrer", {
                    close()
                    // The id is added to recoveryBusy before the coroutine starts, so the job
                    // shows as busy immediately; recoverTask receives recoveryBusy as well.
                    activity.recoveryBusy.value += id
                    MainActivity.runAtelier(scope, activity.busy, activity.status, activity.profileError) { recoverTask(activity, id, true, activity.status, activity.recoveryBusy) }
                }, content = Labels.restartPreparationLabel)
            },
            dismissButton = { AgentTextButton("restart.keep", "Conserver", close, content = Labels.keepPreparationLabel) },
        )
    }
    // The Activité tab shows the same removal dialog as the Installation tab.
    DiscardReadyDialog(activity, ready, scope)
}
