/*
 * Asks the server to resume or restart a job after interrupting its local task, sending a stored
 * request id so a retried call reuses the same id. After a reply it clears local retry state, and
 * it requeues the job and restarts preparation unless the reply reports running.
 */
package fr.selnora.atelier

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object TaskRecovery {
    suspend fun request(ctx: Context, id: String, restart: Boolean): JSONObject = withContext(Dispatchers.IO) {
        // Only exactly 32 lowercase hex characters pass. Anything else throws
        // IllegalArgumentException before the task is interrupted.
        require(Regex("[a-f0-9]{32}").matches(id))
        AtelierService.interruptTask(ctx, id)
        val prefs = ctx.getSharedPreferences("task-recovery", Context.MODE_PRIVATE)
        // One request id is kept per pending recovery until the call succeeds.
        val pendingKey = id + if (restart) ":restart" else ":resume"
        // A failed commit throws IllegalStateException before any request is sent.
        val requestId = prefs.getString(pendingKey, null) ?: UUID.randomUUID().toString().replace("-", "").also {
            check(prefs.edit().putString(pendingKey, it).commit())
        }
        val body = JSONObject()
            .put("action", if (restart) "restart" else "resume")
            .put("request_id", requestId)
        val reply = JSONObject(Relay(ctx).request("/api/jobs/$id/recover", "POST", body))
        prefs.edit().remove(pendingKey).apply()
        if (restart) {
            // A job never prepared on this phone has no ready APK to discard.
            if (ReadyUpdates.detail(ctx, id) != null) ReadyUpdates.discard(ctx, id)
            ReadyUpdates.allowRebuild(ctx, id)
        }
        PreparationRetryGate.clear(ctx, id)
        // A missing status reads as an empty string, which also takes this branch.
        if (reply.optString("status") != "running") {
            ManualQueue.add(ctx, null, true, true, "", id)
            AtelierService.start(ctx, false)
            PrepareWorker.recover(ctx)
        }
        reply
    }
}
