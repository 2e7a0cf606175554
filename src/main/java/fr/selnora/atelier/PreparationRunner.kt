package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.workDataOf
import fr.selnora.shared.Journal
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PreparationRunner(
    val applicationContext: Context,
    val inputData: Data,
    val onProgress: (Data) -> Unit,
    val foreground: suspend () -> Unit,
) {
    private val relay = Relay(applicationContext)
    private var progressBatch = ""
    private var progressJob = ""
    private var progressStage = "download"
    private var lastReport = 0L

    private fun report(stage: String, fraction: Double? = null, message: String = "", force: Boolean = false) {
        // The stage is stored before the early returns so publish() sees the current stage even
        // when nothing is sent.
        progressStage = stage
        if (progressBatch.isBlank() || progressJob.isBlank()) return
        // Unforced reports are throttled to one per 2000 ms, so a call 1500 ms after the last send
        // is dropped; lastReport starting at 0 lets the first one through.
        if (!force && System.currentTimeMillis() - lastReport < 2000) return
        lastReport = System.currentTimeMillis()
        // Failures of the progress request are ignored; only a server control instruction interrupts the work.
        val response = runCatching {
            JSONObject(relay.request("/api/support-batches/$progressBatch/progress", "POST", JSONObject()
                .put("job_id", progressJob).put("stage", stage).put("fraction", fraction ?: JSONObject.NULL).put("message", message.take(500))))
        }.getOrNull()
        when (response?.optString("control")) {
            "pause" -> throw TaskPauseSignal(false)
            "force_pause" -> throw TaskPauseSignal(true)
            "cancel" -> throw TaskCancelSignal()
        }
    }

    private var journalMessage = ""
    private fun publish(data: Data) {
        val message = data.getString("message").orEmpty()
        val job = data.getString("job")
        // Only a changed message with a job is journaled, so repeated identical updates log once.
        if (message != journalMessage && job != null) {
            journalMessage = message
            Journal.record("info", "preparation_stage", message, job = job, stage = progressStage)
        }
        RuntimeState.update(applicationContext, data.getString("message") ?: "Préparation", true, data.getString("job"))
        onProgress(data)
        // Local-patch progress is also forwarded to the server, under the same throttle.
        if (progressStage == "local_patch") report(progressStage, message = data.getString("message").orEmpty(), force = false)
    }

    /**
     * Prepares what this request names: the job of an install request, the resumable items of a
     * batch, or else the ready jobs (of one package, or all), after an update check unless
     * skip_check is set. Each job is fetched from the server (its unsigned result, or the original
     * and the bundles that the companion engine patches on the phone), signed with the vault's key
     * and kept as a ready APK. One preparation runs at a time.
     */
    suspend fun run(): PreparationOutcome = preparationLock.withLock {
        val ctx = applicationContext
        val request = inputData.getString("request_id").orEmpty()
        // A queue entry removed meanwhile (PrepareWorker.cancel clears the queue) is not run.
        if (request.isNotBlank() && !ManualQueue.contains(ctx, request)) return PreparationOutcome.COMPLETE
        val pkg = inputData.getString("package").orEmpty()
        val batch = inputData.getString("batch_id").orEmpty()
        val target = inputData.getString("job_id").orEmpty()
        // A forced request is a user's: only its own earlier failure holds it back.
        val manual = if (inputData.getBoolean("force", false)) request else ""
        try {
            val sync = withContext(Dispatchers.IO) {
                // The check tells the server which builds are installed, so that it proposes
                // their updates.
                if (!inputData.getBoolean("skip_check", false)) {
                    publish(workDataOf("message" to "Recherche des mises à jour"))
                    InstalledBuilds.report(ctx, relay, JSONObject(relay.request("/api/sync")).optJSONArray("profiles"))
                    if (request.isNotBlank()) ManualQueue.checked(ctx, request)
                }
                JSONObject(relay.request("/api/sync"))
            }
            val jobs = sync.optJSONArray("jobs")?.objects().orEmpty()
            val batches = sync.optJSONArray("preparation_batches")?.objects().orEmpty()
            val chosen = when {
                target.isNotBlank() -> jobs.filter { it.optString("id") == target }
                batch.isNotBlank() -> batches.firstOrNull { it.optString("id") == batch }?.optJSONArray("items")?.objects().orEmpty()
                    .sortedBy { it.optInt("position") }.filter { ReadyJobDispatcher.canResumeEntry(it, jobs) }
                    .mapNotNull { item -> jobs.firstOrNull { it.optString("id") == item.optString("job_id") } }
                else -> jobs.filter { it.optString("status") in listOf("ready", "local_ready") && (pkg.isBlank() || it.optString("package") == pkg) }
            }
            var outcome = PreparationOutcome.COMPLETE
            var promoted = false
            for (job in chosen) {
                if (request.isNotBlank() && !ManualQueue.contains(ctx, request)) break
                // A job asked for by the user (install request) goes first: the rest waits.
                if (ManualQueue.priorityPending(ctx, request)) return PreparationOutcome.YIELD
                val id = job.optString("id")
                if (!id.matches(Regex("[a-f0-9]{32}"))) continue
                // A job already kept here is not prepared again unless its APK is asked for and gone;
                // ReadyUpdates.allowRebuild removes the record to allow it.
                if (id == target && ReadyUpdates.canInstall(ctx, id)) { if (InstallationRequests.pending(ctx) == id) offerInstall(id); continue }
                if (id != target && ReadyUpdates.detail(ctx, id) != null) continue
                if (PreparationBlocks.isBlocked(ctx, job) || PreparationRetryGate.blocked(ctx, job, manual)) continue
                if (job.optString("status") != "local_ready" && !job.optString("result_object").matches(Regex("[a-f0-9]{64}"))) continue
                progressJob = id
                progressBatch = batch.ifBlank {
                    batches.firstOrNull { b -> b.optJSONArray("items")?.objects().orEmpty().any { it.optString("job_id") == id } }
                        ?.optString("id").orEmpty()
                }
                if (!promoted) { promoted = true; runCatching { foreground() } }
                if (!prepare(job, manual)) outcome = PreparationOutcome.RETRY
            }
            outcome
        } catch (_: TaskPauseSignal) {
            // The server paused the batch; it is dispatched again once resumed.
            PreparationOutcome.COMPLETE
        } catch (_: IOException) {
            PreparationOutcome.RETRY
        } catch (error: RelayHttpException) {
            if (error.statusCode >= 500) PreparationOutcome.RETRY else throw error
        } finally {
            RuntimeState.update(ctx, "En veille", false)
        }
    }

    /** One job, from its objects to a ready APK. False only for a failure worth retrying soon. */
    private suspend fun prepare(job: JSONObject, manual: String): Boolean {
        val ctx = applicationContext
        val id = job.getString("id")
        val recipe = job.optJSONObject("recipe") ?: JSONObject()
        val folder = File(ctx.filesDir, "preparation/$id").apply { deleteRecursively(); mkdirs() }
        try {
            coroutineScope {
                running[id] = coroutineContext[Job]!!
                val unsigned = if (job.optString("status") == "local_ready") {
                    val original = fetch(recipe.getString("original_object"), "Téléchargement de l’original", id)
                    val bundles = recipe.optJSONArray("bundle_objects")?.strings().orEmpty().map { fetch(it, "Téléchargement des patchs", id) }
                    stage("local_patch", "Patch sur le téléphone", id)
                    // The engine answers on the main thread: its messages are published from here.
                    val messages = Channel<String>(Channel.CONFLATED)
                    launch(Dispatchers.IO) { for (message in messages) publish(workDataOf("message" to message, "job" to id)) }
                    try { companionPatch(ctx, original, bundles, recipe, folder) { messages.trySend(it) } } finally { messages.close() }
                } else fetch(job.getString("result_object"), "Téléchargement de l’APK préparé", id)
                stage("sign", "Signature et vérification", id)
                val signed = File(folder, "$id.apk")
                val target = runInterruptible(Dispatchers.IO) { signAndCheck(ctx, unsigned, signed) }
                store(job, recipe, signed, target)
            }
            settle("prepared", 1.0, "APK signée prête à installer")
            if (InstallationRequests.pending(ctx) == id) offerInstall(id)
            return true
        } catch (signal: TaskPauseSignal) {
            throw signal
        } catch (_: TaskCancelSignal) {
            return true
        } catch (error: CancellationException) {
            // Only this job was interrupted (AtelierService.interruptTask) unless the run itself stops.
            currentCoroutineContext().ensureActive()
            return true
        } catch (error: Exception) {
            if (error is OlderCandidate) PreparationBlocks.record(ctx, job, error)
            else PreparationRetryGate.failed(ctx, job, error, manual)
            Journal.record("warning", "preparation_failed", error.message ?: "Échec de préparation", job = id, stage = progressStage)
            settle("failed", null, error.message ?: "Échec de préparation")
            return error !is IOException
        } finally {
            running.remove(id)
            folder.deleteRecursively()
        }
    }

    /** The last word on a job: a cancel that answers it has nothing left to stop. */
    private fun settle(stage: String, fraction: Double?, message: String) =
        try { report(stage, fraction, message, force = true) } catch (_: TaskCancelSignal) {}

    private fun stage(stage: String, message: String, job: String) {
        report(stage, null, message, force = true)
        publish(workDataOf("message" to message, "job" to job))
    }

    /** Downloads an object of the server by its SHA-256, kept in the cache until Android clears it. */
    private suspend fun fetch(objectId: String, message: String, job: String): File {
        stage("download", message, job)
        return runInterruptible(Dispatchers.IO) {
            downloadVerifiedObject(objectId, File(applicationContext.cacheDir, "objects"), {
                (URL("${relay.base}/api/objects/$objectId").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    setRequestProperty("Authorization", "Bearer ${relay.vault.credentials().second}")
                }
            }) { done, total -> report("download", if (total > 0) done.toDouble() / total else null, message) }
        }
    }

    /** Keeps the signed APK and its record under files/ready, then shows it as ready. */
    private fun store(job: JSONObject, recipe: JSONObject, signed: File, target: String) {
        val ctx = applicationContext
        val id = job.getString("id")
        val ready = File(ctx.filesDir, "ready").apply { mkdirs() }
        val apk = File(ready, "$id.apk")
        signed.copyTo(apk, overwrite = true)
        File(ready, "$id.json").writeText(JSONObject()
            .put("job", id).put("package", target).put("source_package", job.optString("package"))
            .put("version", recipe.optString("version")).put("patch_version", recipe.optString("patch_version"))
            .put("input_policy", recipe.optString("input_policy")).put("apk_sha256", sha(apk))
            .put("certificate", Vault(ctx).certificate()).put("prepared_at", System.currentTimeMillis()).toString())
        PreparationRetryGate.clear(ctx, id)
        ReadyUpdates.notify(ctx, id)
    }

    /** The user asked to install this job: the install screen opens once its APK is here. */
    private fun offerInstall(id: String) {
        InstallationRequests.clear(applicationContext)
        runCatching {
            applicationContext.startActivity(Intent(applicationContext, InstallActivity::class.java)
                .putExtra("install", id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        internal val preparationLock = Mutex()
        /** The job being prepared and its work, so that it can be interrupted. */
        internal val running = ConcurrentHashMap<String, Job>()
    }
}
