/*
 * Decides, after a sync payload, whether to start at most one preparation: a resumable batch
 * first, otherwise one automatic single-job patch. Nothing is dispatched while a preparation lock
 * is held or the service is alive. Last-dispatch times live in the "ready-dispatch" preferences,
 * keyed by "batch:" or "job:" plus the id.
 */
package fr.selnora.atelier

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

object ReadyJobDispatcher {
    /**
     * An entry can resume only when its control is not a pause or cancel value and its job_id
     * matches a job whose status is ready or local_ready. Because dispatch passes the already
     * filtered list, a blocked job never resumes.
     */
    internal fun canResumeEntry(entry: JSONObject, jobs: List<JSONObject>): Boolean =
        entry.optString("control") !in listOf("pause", "force_pause", "paused", "cancel") &&
            jobs.any {
                it.optString("id") == entry.optString("job_id") &&
                    it.optString("status") in listOf("ready", "local_ready")
            }

    @Throws(JSONException::class)
    fun dispatch(ctx: Context, sync: JSONObject) {
        if (RuntimeState.busy(ctx) || AtelierService.isAlive()) return
        val jobs =
            sync.optJSONArray("jobs")?.objects().orEmpty()
                .filter { !PreparationBlocks.isBlocked(ctx, it) && !PreparationRetryGate.blocked(ctx, it) }
        val profiles = sync.optJSONArray("profiles")?.objects().orEmpty()
        val batches = sync.optJSONArray("preparation_batches")?.objects().orEmpty()
        // Collects job ids claimed by any batch item, leaving out blank ids and the literal text
        // "null". Jobs in this set are never patched alone.
        val ownedByBatch =
            batches.flatMap { it.optJSONArray("items")?.objects().orEmpty() }
                .mapNotNull { it.optString("job_id").takeIf { value -> value.isNotBlank() && value != "null" } }
                .toSet()
        val guard = ctx.getSharedPreferences("ready-dispatch", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Each batch or job is dispatched at most once every 30 seconds
        batches.firstOrNull {
            // An id never dispatched reads as 0, so it always passes the time check.
            it.optString("status") in listOf("active", "attention") &&
                it.optJSONArray("items")?.objects().orEmpty().any { item -> canResumeEntry(item, jobs) } &&
                now - guard.getLong("batch:${it.optString("id")}", 0L) >= 30_000
        }?.let {
            // The timestamp is written before the worker starts, so even a failed start waits 30
            // seconds before a retry.
            guard.edit().putLong("batch:${it.optString("id")}", now).apply()
            PrepareWorker.batch(ctx, it.getString("id"), false)
            // Returning here keeps a batch and a single job from both starting in one call.
            return
        }
        if (sync.optBoolean("auto_patch", true)) {
            val candidate = jobs.firstOrNull {
                // A job needs a profile with the same package. When no profile matches, the
                // comparison is null == true, so the job is skipped. Profile auto_patch defaults
                // to 1 and the policy defaults to automatic.
                it.optString("status") in listOf("ready", "local_ready") &&
                    it.optString("id") !in ownedByBatch &&
                    profiles.firstOrNull { profile -> profile.optString("package") == it.optString("package") }
                        ?.let { profile ->
                            profile.optInt("auto_patch", 1) == 1 &&
                                profile.optString("notification_policy", "automatic") == "automatic"
                        } == true &&
                    now - guard.getLong("job:${it.getString("id")}", 0L) >= 30_000
            }
            candidate?.let {
                // getString throws JSONException when the id is absent, which dispatch declares.
                guard.edit().putLong("job:${it.getString("id")}", now).apply()
                PrepareWorker.now(ctx, it.getString("package"), true, false)
            }
        }
    }
}
