/*
 * Keeps a single pending installation job id with the time it was saved, and returns it only for
 * the next 24 hours. set and clear use commit, so the write has finished when they return.
 */
package fr.selnora.atelier

import android.content.Context

object InstallationRequests {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("installation-request", Context.MODE_PRIVATE)

    fun set(ctx: Context, id: String) {
        require(id.matches(Regex("[a-f0-9]{32}")))
        prefs(ctx).edit().putString("job", id).putLong("time", System.currentTimeMillis()).commit()
    }

    fun pending(ctx: Context): String {
        val store = prefs(ctx)
        val id = store.getString("job", "").orEmpty()
        // The limit is 86,400,000 ms. A missing time reads as 0, so the entry counts as stale.
        val fresh = System.currentTimeMillis() - store.getLong("time", 0) < 24L * 3600_000L
        return if (fresh && id.matches(Regex("[a-f0-9]{32}"))) id else ""
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().commit()
    }
}
