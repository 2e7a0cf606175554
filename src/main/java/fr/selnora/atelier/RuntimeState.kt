/*
 * Keeps a JSON snapshot of runtime status in the "runtime" preferences. Stage changes and sync
 * results are merged into it, and the widget and bubble are refreshed. Both writers are
 * synchronized so their read-modify-write of the snapshot cannot interleave.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object RuntimeState {
    /**
     * Time of the last visual refresh, kept only in memory, so it starts at 0 after a process
     * restart.
     */
    private var lastVisual = 0L
    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("runtime", Context.MODE_PRIVATE)

    fun current(ctx: Context): JSONObject =
        runCatching { JSONObject(prefs(ctx).getString("snapshot", "{}")!!) }.getOrDefault(JSONObject())

    @Synchronized
    fun update(ctx: Context, stage: String, active: Boolean, job: String? = null) {
        val next = current(ctx).put("stage", stage).put("active", active)
            .put("time", System.currentTimeMillis())
        // An inactive update without a job clears it, while an active one keeps the previous job.
        if (job != null) next.put("job", job) else if (!active) next.remove("job")
        prefs(ctx).edit().putString("snapshot", next.toString()).putString("stage", stage)
            .putString("job", next.optString("job")).apply()
        // Throttle visual refreshes while active
        if (System.currentTimeMillis() - lastVisual > 1000L || !active) {
            // Inactive updates always refresh so the final state shows. For example, an active
            // update 400 ms after a refresh is skipped.
            lastVisual = System.currentTimeMillis()
            QuickWidget.refresh(ctx)
            BubbleController.refresh(ctx)
        }
    }

    @Synchronized
    fun accept(ctx: Context, sync: JSONObject) {
        ClientUpdates.receive(ctx, sync)
        val next = current(ctx).put("sync", System.currentTimeMillis())
            .put("jobs", sync.optJSONArray("jobs") ?: JSONArray())
        prefs(ctx).edit().putString("snapshot", next.toString()).apply()
        QuickWidget.refresh(ctx)
    }

    fun busy(ctx: Context) = PreparationRunner.preparationLock.isLocked
}
