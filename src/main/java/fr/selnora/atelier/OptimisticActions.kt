/*
 * Keeps a queue of user actions that is saved to disk, and shows each action's effect on server
 * data before the server confirms it. enqueue stores an action as pending and calls send, which
 * starts flush on the IO dispatcher; flush sends pending actions one at a time through Relay and
 * marks each one confirmed or failed. The jobs, batches, preferences, settings and sources
 * functions lay pending and confirmed actions over server lists, and reconcile drops confirmed
 * actions once synced server state shows them. Every save bumps revision, so MutationFeedback
 * recomposes and can offer a retry for a failed action.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import fr.selnora.shared.Journal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun MutationFeedback(target: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Reading revision here makes the composable recompose after each save, and it also keys the
    // remember below so the failure lookup runs again.
    val revision by OptimisticActions.revision.collectAsState()
    val failed = remember(revision, target) { OptimisticActions.failure(context, target) }
    if (failed == null) return
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.ErrorOutline, contentDescription = "Échec de synchronisation", tint = MaterialTheme.colorScheme.error)
        Column(Modifier.weight(1f)) {
            Text("Action non confirmée · état précédent rétabli", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
            Text(failed.optString("error"), style = MaterialTheme.typography.bodySmall)
        }
        // Retries with the failed entry's own target, falling back to the shown target. For an
        // "activity:" or "batch:" target the match may have come through data ids, so the entry's
        // target can differ from the one shown.
        AgentTextButton("sync.$target.retry", "Réessayer cette action", { OptimisticActions.retry(context, failed.optString("target", target)) }, content = OptimisticActionsLabels.retryLabel)
    }
}

object OptimisticActions {
    /**
     * Entries load lazily on first use. The list is only ever replaced as a whole, and changed
     * entries are copied through toString before they are edited.
     */
    private var loaded = false
    private var entries = emptyList<JSONObject>()
    private val generation = MutableStateFlow(0L)
    val revision: StateFlow<Long> = generation.asStateFlow()
    /**
     * SupervisorJob keeps the scope alive after one launched flush fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only one flush loop runs at a time. Callers that find the lock held return at once instead
     * of waiting, and the running loop picks up their entries.
     */
    private val delivery = Mutex()

    internal fun exportForTest(ctx: Context): List<JSONObject> = records(ctx).map { JSONObject(it.toString()) }

    @Synchronized
    private fun load(ctx: Context) {
        if (loaded) return
        val preferences = ctx.getSharedPreferences("ui-actions", Context.MODE_PRIVATE)
        // Unparsable stored JSON gives an empty queue rather than a crash, and loaded is still
        // set, so the next save overwrites the bad value.
        entries = runCatching { JSONArray(preferences.getString("entries", "[]")!!).objects() }.getOrDefault(emptyList())
        loaded = true
    }

    @Synchronized
    private fun save(ctx: Context, next: List<JSONObject>) {
        entries = next
        // apply() writes in the background, but entries is already updated, so readers in this
        // process see the new list at once.
        ctx.getSharedPreferences("ui-actions", Context.MODE_PRIVATE)
            .edit().putString("entries", JSONArray(next).toString()).apply()
        generation.value++
    }

    /**
     * Returns a new list under the lock, but the JSONObject items in it are the stored instances.
     */
    @Synchronized fun records(ctx: Context) = load(ctx).let { entries.toList() }
    /**
     * Failed entries are left out, so their optimistic effect vanishes from the overlays, which is
     * the "previous state restored" shown to the user.
     */
    fun active(ctx: Context) = records(ctx).filter { it.optString("state") in listOf("pending", "confirmed") }
    /**
     * Matches a failed entry by exact target, or by id inside its data. For example, "batch:b1:3"
     * matches an entry whose data.entries holds "b1:3", and "activity:j7" matches one whose
     * data.jobs holds "j7".
     */
    fun failure(ctx: Context, target: String) = records(ctx).firstOrNull { entry ->
        entry.optString("state") == "failed" && (
            entry.optString("target") == target ||
            (target.startsWith("activity:") && entry.dataStrings("jobs").contains(target.removePrefix("activity:"))) ||
            (target.startsWith("batch:") && entry.dataStrings("entries").contains(target.removePrefix("batch:")))
        )
    }

    @Synchronized
    fun enqueue(
        ctx: Context,
        target: String,
        kind: String,
        path: String,
        method: String = "POST",
        body: JSONObject = JSONObject(),
        optimistic: JSONObject = JSONObject(),
    ) {
        load(ctx)
        // Unknown kinds, paths outside /api/ and any other method make require throw
        // IllegalArgumentException before anything is stored.
        require(kind in setOf("activity", "batch_command", "batch_clear", "preference", "settings", "source"))
        require(path.startsWith("/api/") && method in setOf("PUT", "POST", "DELETE"))
        val action = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("target", target)
            .put("kind", kind)
            .put("path", path)
            .put("method", method)
            .put("body", JSONObject(body.toString()))
            .put("data", JSONObject(optimistic.toString()))
            .put("state", "pending")
            .put("created", System.currentTimeMillis())
        // Any earlier entry for the same target is dropped whatever its state, so enqueue keeps
        // one entry per target. The new one goes last, and flush sends pending entries in list
        // order.
        save(ctx, entries.filterNot { it.optString("target") == target } + action)
        send(ctx)
    }

    @Synchronized
    private fun result(ctx: Context, item: JSONObject, state: String, error: String = "") {
        save(ctx, entries.map {
            if (it.optString("id") == item.optString("id")) JSONObject(it.toString()).put("state", state).put("error", error)
            else it
        })
    }

    fun send(ctx: Context) {
        // Uses applicationContext so the coroutine does not hold on to an Activity.
        scope.launch { flush(ctx.applicationContext) }
    }

    suspend fun flush(ctx: Context) {
        if (!delivery.tryLock()) return
        try {
            while (true) {
                // Reads the records again on each pass, so actions enqueued during a flush go out
                // in the same loop. The loop ends when no entry is pending.
                val pending = records(ctx).firstOrNull { it.optString("state") == "pending" } ?: break
                // runCatching catches everything. onFailure rethrows cancellation and
                // non-Exception throwables, which leave the entry pending and end the loop.
                runCatching {
                    Relay(ctx).request(
                        pending.getString("path"),
                        pending.getString("method"),
                        if (pending.getString("method") == "DELETE") null else pending.getJSONObject("body"),
                    )
                    // An entry becomes confirmed only after request returns without throwing.
                    result(ctx, pending, "confirmed")
                    if (
                        pending.optString("kind") == "batch_command" &&
                        pending.getJSONObject("body").optString("action") == "resume"
                    ) {
                        // A confirmed resume command also starts batch preparation for data.batch.
                        PrepareWorker.batch(ctx, pending.getJSONObject("data").getString("batch"))
                    }
                }.onFailure { error ->
                    if (error is CancellationException || error !is Exception) throw error
                    // Drop hex id prefixes from the message shown to the user
                    val message = error.message.orEmpty().replace(Regex("[a-f0-9]{20}::"), "").take(250)
                    // The message loses every 20-hex-digit id followed by "::" and is cut to 250
                    // characters. For example "<20 hex>::timeout" becomes "timeout", and a blank
                    // result gets the fallback text.
                    result(ctx, pending, "failed", message.ifBlank { "Connexion au serveur indisponible" })
                    // The journal gets only the kind and the exception class name, not the
                    // message.
                    Journal.record(
                        "warning",
                        "ui_action_failed",
                        "${pending.getString("kind")}: ${error.javaClass.simpleName}",
                    )
                }
            }
        } finally {
            // Releasing in finally keeps a rethrown error from leaving the mutex held, which would
            // make every later flush return at once.
            delivery.unlock()
        }
    }

    /**
     * Sets every entry with this target back to pending, including confirmed ones, and removes its
     * error.
     */
    @Synchronized fun retry(ctx: Context, target: String) {
        load(ctx)
        save(ctx, entries.map {
            if (it.optString("target") == target) JSONObject(it.toString()).put("state", "pending").removeError()
            else it
        })
        send(ctx)
    }

    /**
     * Removes all entries for the target without sending anything to the server.
     */
    @Synchronized fun forget(ctx: Context, target: String) {
        load(ctx)
        save(ctx, entries.filterNot { it.optString("target") == target })
    }

    private fun JSONObject.removeError() = apply { remove("error") }

    /**
     * Copies each job listed in an active action's data.jobs with activity_hidden set to 1. Other
     * jobs are returned as the same objects.
     */
    fun jobs(ctx: Context, base: List<JSONObject>): List<JSONObject> {
        val hidden = active(ctx).flatMap { it.dataStrings("jobs") }.toSet()
        return base.map { job ->
            if (job.optString("id") in hidden) JSONObject(job.toString()).put("activity_hidden", 1) else job
        }
    }

    /**
     * Removes items whose job_id is hidden or whose "batchId:position" key is listed. For example,
     * item position 2 of batch "b1" goes if an action lists "b1:2".
     */
    fun batches(ctx: Context, base: List<JSONObject>): List<JSONObject> {
        val actions = active(ctx)
        val hidden = actions.flatMap { it.dataStrings("jobs") }.toSet()
        val hiddenEntries = actions.flatMap { it.dataStrings("entries") }.toSet()
        return base.map { batch ->
            val copy = JSONObject(batch.toString())
            val items = batch.optJSONArray("items")?.objects().orEmpty().filterNot {
                it.optString("job_id") in hidden || "${batch.optString("id")}:${it.optInt("position")}" in hiddenEntries
            }.map { item ->
                val pending = actions.lastOrNull { action ->
                    action.optString("kind") == "batch_command" &&
                        action.getJSONObject("data").optString("batch") == batch.optString("id") &&
                        action.getJSONObject("data").optInt("position") == item.optInt("position")
                }
                // Any action other than resume, pause or force_pause gets the cancel wording.
                if (pending == null) item else JSONObject(item.toString())
                    .put("action_pending", true)
                    .put("detail", when (pending.getJSONObject("body").optString("action")) {
                        "resume" -> "Reprise demandée · attente du traitement"
                        "pause", "force_pause" -> "Pause demandée · attente de confirmation du traitement"
                        else -> "Annulation demandée · attente du traitement"
                    })
            }
            copy.put("items", JSONArray(items))
        }
    }

    /**
     * Base is keyed by package. For each action, body keys overwrite that package's object, or a
     * new one if it is missing, and later actions overwrite earlier ones.
     */
    fun preferences(ctx: Context, base: JSONObject): JSONObject {
        val merged = JSONObject(base.toString())
        active(ctx).filter { it.optString("kind") == "preference" }.forEach { action ->
            val pkg = action.getJSONObject("data").getString("package")
            val item = JSONObject(merged.optJSONObject(pkg)?.toString() ?: "{}")
            val body = action.getJSONObject("body")
            body.keys().forEach { key -> item.put(key, body.get(key)) }
            merged.put(pkg, item)
        }
        return merged
    }

    fun settings(ctx: Context, base: JSONObject): JSONObject {
        val merged = JSONObject(base.toString())
        active(ctx).filter { it.optString("kind") == "settings" }.forEach { action ->
            val body = action.getJSONObject("body")
            // Settings are a flat merge, so body keys replace top-level values directly.
            body.keys().forEach { key -> merged.put(key, body.get(key)) }
        }
        return merged
    }

    /**
     * Booleans are written as 1 or 0 to match the server's form, so {"enabled": true} becomes
     * enabled 1. Note that active is read again for each source.
     */
    fun sources(ctx: Context, base: List<JSONObject>): List<JSONObject> = base.map { source ->
        val copy = JSONObject(source.toString())
        active(ctx).filter {
            it.optString("kind") == "source" && it.optJSONObject("data")?.optString("source") == source.optString("id")
        }.forEach { action ->
            val body = action.getJSONObject("body")
            body.keys().forEach { key ->
                copy.put(key, body.get(key).let { value -> if (value is Boolean) if (body.getBoolean(key)) 1 else 0 else value })
            }
        }
        copy
    }

    // Drops confirmed actions once the synced server state reflects them
    @Synchronized
    fun reconcile(ctx: Context, sync: JSONObject, catalog: JSONObject?, settings: JSONObject?) {
        // Only confirmed actions can be dropped. Pending and failed ones always stay.
        load(ctx)
        val jobs = sync.optJSONArray("jobs")?.objects().orEmpty().associateBy { it.optString("id") }
        val batches = sync.optJSONArray("preparation_batches")?.objects().orEmpty().associateBy { it.optString("id") }
        val preferences = sync.optJSONObject("app_preferences") ?: JSONObject()
        val retained = entries.filterNot { action ->
            if (action.optString("state") != "confirmed") return@filterNot false
            val data = action.optJSONObject("data") ?: JSONObject()
            val body = action.optJSONObject("body") ?: JSONObject()
            when (action.optString("kind")) {
                "activity", "batch_clear" -> {
                    // Dropped when at least one id is listed, every job is missing or hidden, and
                    // no batch still has an item at each listed position. "b1:4" counts as gone
                    // when batch b1 is missing too.
                    val jobIds = action.dataStrings("jobs")
                    val entryIds = action.dataStrings("entries")
                    (jobIds.isNotEmpty() || entryIds.isNotEmpty()) && jobIds.all {
                        val job = jobs[it]; job?.optInt("activity_hidden") == 1 || job == null
                    } && entryIds.all {
                        batches[it.substringBefore(':')]?.optJSONArray("items")?.objects().orEmpty()
                            .none { item -> item.optInt("position") == it.substringAfter(':').toIntOrNull() }
                    }
                }
                "batch_command" -> {
                    val item = batches[data.optString("batch")]?.optJSONArray("items")?.objects()
                        .orEmpty().firstOrNull { it.optInt("position") == data.optInt("position") } ?: return@filterNot false
                    val status = item.optString("status")
                    val control = item.optString("control")
                    // Each action counts as applied by its own status and control test. Unknown
                    // actions are kept.
                    when (body.optString("action")) {
                        "cancel" -> status == "cancelled" || control == "cancel"
                        "resume" -> control.isBlank() && status != "paused"
                        "pause", "force_pause" -> status == "paused" || control in listOf("pause", "force_pause", "paused")
                        else -> false
                    }
                }
                "preference" -> preferences.optJSONObject(data.optString("package"))?.sameValues(body) == true
                "settings" -> settings?.sameValues(body) == true
                "source" -> catalog?.optJSONArray("sources")?.objects().orEmpty().firstOrNull {
                    it.optString("id") == data.optString("source")
                }?.sameValues(body) == true
                else -> false
            }
        }
        // Saves only when something was dropped, so revision does not bump without a change.
        if (retained.size != entries.size) save(ctx, retained)
    }

    // Booleans may be stored by the server as 1/0
    private fun JSONObject.sameValues(body: JSONObject) =
        body.keys().asSequence().all { key ->
            val expected = body.opt(key)
            // A key missing on the server gives null, which matches no non-null expected value.
            val observed = opt(key)
            // A Boolean true matches true or anything printing "1". Other values compare by
            // string, so 5 and "5" match. An empty body matches anything.
            if (expected is Boolean) observed == expected || observed?.toString() == if (expected) "1" else "0"
            else observed?.toString() == expected?.toString()
        }

    /**
     * Gives the data.<key> array as strings, or an empty list when data or the array is missing.
     */
    private fun JSONObject.dataStrings(key: String) = optJSONObject("data")?.optJSONArray(key)?.strings().orEmpty()
}
