/*
 * Keeps a queue of manual requests as one JSON array string in private SharedPreferences. Each
 * public change reads the whole list, edits it and writes it back with a blocking commit, all
 * under the object's monitor so concurrent callers can't interleave. Callers take `first`, feed it
 * to a worker through `data`, and later `remove` it by id.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Data
import androidx.work.workDataOf
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ManualQueue {
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("manual-queue", Context.MODE_PRIVATE)
    /**
     * A stored value that fails to parse is treated as an empty queue rather than thrown.
     */
    @Synchronized private fun entries(ctx: Context): List<JSONObject> = runCatching {
        JSONArray(prefs(ctx).getString("items", "[]"))
    }.getOrDefault(JSONArray()).objects()
    @Synchronized private fun save(ctx: Context, items: List<JSONObject>) { prefs(ctx).edit().putString("items", JSONArray(items).toString()).commit() }
    @Synchronized fun add(ctx: Context, pkg: String?, skip: Boolean, force: Boolean = true, batch: String = "", job: String = ""): String {
        val target = pkg.orEmpty()
        val items = entries(ctx)
        // A duplicate must match package, force, batch and job; `skip` isn't compared, so a repeat
        // keeps the stored flag and returns the old id.
        items.firstOrNull { it.optString("package") == target && it.optBoolean("force") == force && it.optString("batch_id") == batch && it.optString("job_id") == job }?.let {
            // Entries tied to a job are moved to the front of the queue
            if (job.isNotBlank() && items.firstOrNull() != it) save(ctx, listOf(it) + items.filter { entry -> entry !== it })
            return it.getString("id")
        }
        val id = UUID.randomUUID().toString()
        val entry = JSONObject()
            .put("id", id).put("package", target).put("skip_check", skip)
            .put("force", force).put("batch_id", batch).put("job_id", job)
        // Job entries are prepended, others appended: with queue [A, B], a job entry J gives [J,
        // A, B], a plain entry C gives [A, B, C].
        val result = if (job.isNotBlank()) listOf(entry) + items else items + entry
        save(ctx, result)
        return id
    }
    @Synchronized fun first(ctx: Context): JSONObject? = entries(ctx).firstOrNull()
    @Synchronized fun priorityPending(ctx: Context, currentRequest: String): Boolean =
        entries(ctx).firstOrNull()?.let { it.optString("id") != currentRequest && it.optString("job_id").isNotBlank() } == true
    @Synchronized fun contains(ctx: Context, id: String): Boolean = entries(ctx).any { it.optString("id") == id }
    @Synchronized fun checked(ctx: Context, id: String) =
        save(ctx, entries(ctx).map { if (it.optString("id") == id) it.put("skip_check", true) else it })
    @Synchronized fun remove(ctx: Context, id: String) = save(ctx, entries(ctx).filterNot { it.optString("id") == id })
    @Synchronized fun clear(ctx: Context) = save(ctx, emptyList())
    /**
     * `getString` throws if the entry has no id, while the other fields fall back to empty or
     * false.
     */
    fun data(entry: JSONObject): Data = workDataOf(
        "package" to entry.optString("package"),
        "skip_check" to entry.optBoolean("skip_check"),
        "force" to entry.optBoolean("force"),
        "request_id" to entry.getString("id"),
        "batch_id" to entry.optString("batch_id"),
        "job_id" to entry.optString("job_id")
    )
}
