package fr.selnora.atelier

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Updates of the app itself ("controller") and of its engine, announced by the server
 * (/api/client-updates/announcement: `components.<part>` with `version_code`, `version_name`,
 * `sha256`, `size`); the APK is the server object named by its SHA-256. State in the
 * "client-updates" preferences.
 */
object ClientUpdates {
    val packages = mapOf("controller" to "fr.selnora.atelierpatch", "engine" to "fr.selnora.atelierpatch.engine")

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("client-updates", Context.MODE_PRIVATE)

    fun installed(ctx: Context, part: String): PackageInfo? = packages[part]?.let { InstallationConflict.installed(ctx, it) }

    fun code(info: PackageInfo?): Long = info?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L

    /** The last announcement received. */
    fun cached(ctx: Context): JSONObject? = prefs(ctx).getString("manifest", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun pushEnabled(ctx: Context) = prefs(ctx).getBoolean("notifications", true)

    fun module(ctx: Context, part: String): JSONObject? = cached(ctx)?.optJSONObject("components")?.optJSONObject(part)

    fun check(ctx: Context): JSONObject = JSONObject(Relay(ctx).request("/api/client-updates/announcement")).also { receive(ctx, it) }

    /**
     * Keeps an announcement (a sync body without one changes nothing), then posts the alerts: an
     * installed part with a newer build (once per build, inside the proposal window, alerts on),
     * and a queued install once no preparation runs and its APK is downloaded.
     */
    fun receive(ctx: Context, sync: JSONObject) {
        val prefs = prefs(ctx)
        if (sync.optJSONObject("components") != null) prefs.edit().putString("manifest", sync.toString()).apply()
        for ((part, pkg) in packages) {
            val module = module(ctx, part) ?: continue
            if (prefs.getString("pending_install", null) == part && !RuntimeState.busy(ctx) && file(ctx, part) != null) {
                prefs.edit().remove("pending_install").apply()
                notify(ctx, part, "Installation d’Atelier Patch prête", Intent(ctx, ClientUpdateActivity::class.java).putExtra("component", part))
            }
            val code = module.optLong("version_code")
            val current = installed(ctx, part) ?: continue
            if (pushEnabled(ctx) && code > code(current) && prefs.getLong("notified_$part", 0) < code &&
                ProposalWindow.allowed(Vault(ctx), packageName = pkg)
            ) {
                prefs.edit().putLong("notified_$part", code).apply()
                notify(ctx, part, "Mise à jour d’Atelier Patch disponible", ctx.packageManager.getLaunchIntentForPackage(ctx.packageName))
            }
        }
    }

    private fun notify(ctx: Context, part: String, title: String, intent: Intent?) {
        val manager = ctx.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("client-updates", "Mises à jour d’Atelier Patch", NotificationManager.IMPORTANCE_DEFAULT))
        val open = intent?.let { PendingIntent.getActivity(ctx, part.hashCode(), it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
        val version = module(ctx, part)?.optString("version_name").orEmpty()
        runCatching {
            manager.notify("client-updates".hashCode() + part.hashCode(), NotificationCompat.Builder(ctx, "client-updates")
                .setSmallIcon(R.drawable.ic_update).setContentTitle(title)
                .setContentText(if (part == "engine") "Moteur · $version" else "Version $version")
                .setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).build())
        }
    }

    private fun folder(ctx: Context, part: String) = File(ctx.filesDir, "client-updates/$part")

    /** The downloaded APK of the announced build, if present. */
    fun file(ctx: Context, part: String): File? =
        module(ctx, part)?.optString("sha256")?.takeIf { it.isNotBlank() }?.let { File(folder(ctx, part), it) }?.takeIf { it.isFile }

    /** Downloads (or resumes) the announced APK, checks it and keeps only this build. */
    fun download(ctx: Context, part: String, progress: (Long, Long) -> Unit = { _, _ -> }): File {
        val module = module(ctx, part) ?: run { check(ctx); module(ctx, part) } ?: error("Publication absente")
        val relay = Relay(ctx)
        val sha256 = module.optString("sha256")
        val file = downloadVerifiedObject(sha256, folder(ctx, part), {
            (URL("${relay.base}/api/objects/$sha256").openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 60_000
                setRequestProperty("Authorization", "Bearer ${relay.vault.credentials().second}")
            }
        }, progress)
        verify(ctx, part, module, file)
        folder(ctx, part).listFiles()?.filter { it != file && !it.name.endsWith(".part") }?.forEach { it.delete() }
        return file
    }

    /** Refuses a file whose hash, package or version differs from the announcement. */
    fun verify(ctx: Context, part: String, module: JSONObject, file: File) {
        check(file.isFile && sha(file) == module.optString("sha256")) { "Empreinte incorrecte : mise à jour refusée" }
        val archive = ctx.packageManager.getPackageArchiveInfo(file.path, 0)
        check(archive != null && archive.packageName == packages[part] && PackageInfoCompat.getLongVersionCode(archive) == module.optLong("version_code")) {
            "APK de mise à jour inattendu"
        }
    }

    /** Asks for the install after the running preparation, proposed by [receive]. */
    fun queueInstall(ctx: Context, part: String) = prefs(ctx).edit().putString("pending_install", part).apply()

    /**
     * Opens ClientUpdateActivity, or queues the install while a preparation runs (false). Before
     * a controller install, its current build code is kept for AtelierApplication.
     */
    fun launchInstaller(ctx: Context, part: String): Boolean {
        if (RuntimeState.busy(ctx)) { queueInstall(ctx, part); return false }
        if (part == "controller") prefs(ctx).edit().putLong("controller_install_from", code(installed(ctx, part))).apply()
        ctx.startActivity(Intent(ctx, ClientUpdateActivity::class.java).putExtra("component", part).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}

/**
 * Any exception from work but its cancellation shows its message, or a fallback text, on the UI
 * thread, then closes the activity.
 */
fun CoroutineScope.launchSafe(activity: Activity, work: suspend () -> Unit): Job = launch {
    try { work() } catch (exc: CancellationException) { throw exc } catch (exc: Exception) {
        activity.runOnUiThread {
            Toast.makeText(activity, exc.message ?: "Mise à jour indisponible", Toast.LENGTH_LONG).show()
            activity.finish()
        }
    }
}
