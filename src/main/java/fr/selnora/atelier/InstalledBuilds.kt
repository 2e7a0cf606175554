/*
 * Collects the installed version name and code for each package listed in the profiles and posts
 * them to the relay. It sends only when the resulting JSON text differs from the last saved copy.
 * The copy is saved after the request, so a request that throws is attempted again on the next
 * call.
 */
package fr.selnora.atelier

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

object InstalledBuilds {
    /**
     * Returns null when the package is missing, its versionName is blank, or its code is 0 or
     * less.
     */
    fun info(ctx: Context, pkg: String): Pair<String, Long>? = runCatching {
        val info = ctx.packageManager.getPackageInfo(pkg, 0)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        (info.versionName ?: "") to code
    }.getOrNull()?.takeIf { it.first.isNotBlank() && it.second > 0 }

    fun report(ctx: Context, relay: Relay, profiles: JSONArray?) {
        val apps = profiles ?: return
        val builds = JSONObject()
        for (index in 0 until apps.length()) {
            val pkg = apps.optJSONObject(index)?.optString("package").orEmpty()
            // Entries with no package, a blank package or no usable install are skipped.
            val installed = pkg.takeIf(String::isNotBlank)?.let { info(ctx, it) } ?: continue
            builds.put(pkg, JSONObject().put("version", installed.first).put("code", installed.second))
        }
        // When nothing qualifies, nothing is sent and the saved copy is left as it was.
        if (builds.length() == 0) return
        val store = ctx.getSharedPreferences("installed-builds", Context.MODE_PRIVATE)
        val fingerprint = builds.toString()
        if (store.getString("sent", "") == fingerprint) return
        relay.request("/api/installed-builds", "POST", JSONObject().put("apps", builds))
        store.edit().putString("sent", fingerprint).apply()
    }
}
