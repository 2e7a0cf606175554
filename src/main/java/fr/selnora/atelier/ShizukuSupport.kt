/*
 * Sends APK installs through Shizuku's package installer when the user has enabled it, and follows
 * each install from request to Android's result. install() takes a shared mutex and checks the APK
 * hash. It then saves a "pending" receipt in the "shizuku" preferences and passes the file to
 * ShizukuPackageInstaller with a broadcast callback, then waits on a CompletableDeferred keyed by
 * a random token. result() receives that broadcast through ShizukuInstallReceiver, matches the
 * token against the saved receipt, records the outcome, completes the waiter and clears the
 * receipt. Each change a screen may need to redraw increments revision.
 */
package fr.selnora.atelier

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.app.NotificationCompat

import fr.selnora.shared.Journal

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

import rikka.shizuku.Shizuku

object ShizukuSupport {
    /**
     * Guards listener registration so repeated init calls add each Shizuku listener once, while
     * context is still refreshed on every call.
     */
    private var initialized = false
    private var context: Context? = null
    /**
     * Counter for observers: only its changes matter, not its value.
     */
    val revision = MutableStateFlow(0L)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Installs in this process that are awaiting their broadcast, keyed by token; install()
     * removes its entry in its finally block.
     */
    private val waiting = ConcurrentHashMap<String, CompletableDeferred<Outcome>>()
    /**
     * Used only through tryLock, so a second install or inspect fails at once instead of queueing.
     */
    private val mutex = Mutex()

    /**
     * Nudges the auto-install queue when the binder appears, but only once init has stored a
     * context.
     */
    private val received = Shizuku.OnBinderReceivedListener {
        revision.value++
        context?.let { ShizukuAutoInstall.enqueue(it) }
    }
    /**
     * Fails every waiting install with PendingInstallation because its session may already be with
     * Android; the saved receipt is left, so a later broadcast can still match it.
     */
    private val dead = Shizuku.OnBinderDeadListener {
        waiting.values.forEach { it.completeExceptionally(PendingInstallation()) }
        revision.value++
    }
    private val permission = Shizuku.OnRequestPermissionResultListener { _, _ ->
        revision.value++
        context?.let { ShizukuAutoInstall.enqueue(it) }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("shizuku", Context.MODE_PRIVATE)

    /**
     * Synchronized so two concurrent first calls cannot both register the listeners.
     */
    @Synchronized
    fun init(ctx: Context) {
        context = ctx.applicationContext
        if (initialized) return
        initialized = true
        Shizuku.addBinderReceivedListenerSticky(received)
        Shizuku.addBinderDeadListener(dead)
        Shizuku.addRequestPermissionResultListener(permission)
    }

    fun enabled(ctx: Context) = prefs(ctx).getBoolean("enabled", false)

    fun enable(ctx: Context, value: Boolean) {
        init(ctx)
        // Turning Shizuku off also clears auto_install, so autoEnabled cannot stay true on its
        // own.
        prefs(ctx).edit().putBoolean("enabled", value).also { if (!value) it.putBoolean("auto_install", false) }.apply()
        ShizukuAutoInstall.reschedule(ctx)
        revision.value++
    }

    fun autoEnabled(ctx: Context) = enabled(ctx) && prefs(ctx).getBoolean("auto_install", false)

    fun setAutoEnabled(ctx: Context, value: Boolean) {
        // Stores true only if Shizuku is enabled at the moment of the call.
        prefs(ctx).edit().putBoolean("auto_install", value && enabled(ctx)).apply()
        ShizukuAutoInstall.reschedule(ctx)
        revision.value++
    }

    /**
     * Runs the same checks as status(); any exception from a Shizuku call counts as not ready.
     */
    fun ready(ctx: Context) = enabled(ctx) && runCatching {
        Shizuku.pingBinder() && Shizuku.getVersion() >= 13 && Shizuku.getUid() == 2000 &&
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /**
     * Checks run in order and the first failure wins: a live binder at version 12 reports the
     * version message before the uid or permission is checked.
     */
    fun status(ctx: Context): String {
        init(ctx)
        if (!enabled(ctx)) return "Désactivé · installateur Android habituel"
        return runCatching {
            when {
                !Shizuku.pingBinder() -> "Shizuku absent ou arrêté · démarrage nécessaire dans Shizuku"
                Shizuku.getVersion() < 13 -> "Version Shizuku non prise en charge (API 13 minimum)"
                Shizuku.getUid() != 2000 -> "Service root détecté · Atelier utilise uniquement le mode ADB"
                Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED -> "Autorisation d’Atelier à accorder dans Shizuku"
                else -> "Disponible · service ADB autorisé pour Atelier"
            }
        }.getOrDefault("Shizuku indisponible · installateur Android conservé")
    }

    /**
     * Throws rather than asks when the binder is down or the uid differs from 2000; the answer
     * arrives through the permission listener registered in init.
     */
    fun requestPermission(ctx: Context) {
        init(ctx)
        if (!Shizuku.pingBinder()) throw IllegalStateException("Démarrez Shizuku avant de l’autoriser")
        if (Shizuku.getUid() != 2000) throw IllegalStateException("Démarrez Shizuku en mode ADB")
        if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
            Shizuku.requestPermission(628)
        }
    }

    /**
     * Falls back to the download page when no manager app is installed; NEW_TASK is required
     * because ctx may not be an activity.
     */
    fun openManager(ctx: Context) {
        val intent = ctx.packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api") ?:
            Intent(Intent.ACTION_VIEW, Uri.parse("https://shizuku.rikka.app/download/"))
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Shares the install mutex, so it refuses to run during an install.
     */
    suspend fun inspect(ctx: Context, pkg: String) = withContext(Dispatchers.IO) {
        if (!ready(ctx)) throw IllegalStateException(status(ctx))
        if (!mutex.tryLock()) throw IllegalStateException("Une installation Shizuku est en cours")
        try { ShizukuPackageInstaller.inspect(pkg) } finally { mutex.unlock() }
    }

    /**
     * Returns the Outcome delivered by result(). Otherwise it throws PendingInstallation when an
     * earlier receipt is fresh, when a failure comes after the commit step, or when the wait times
     * out; any other failure throws its own exception and discards the receipt.
     */
    suspend fun install(ctx: Context, apk: File, pkg: String, expected: String, reference: String, background: Boolean = false): Outcome {
        init(ctx)
        if (!mutex.tryLock()) throw IllegalStateException("Une installation Shizuku est déjà en cours")
        val token = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<Outcome>()
        var ownReceipt = false
        // Once the session is committed, Android owns the outcome and the pending receipt must survive.
        var committed = false
        return try { withContext(Dispatchers.IO) {
            if (!ready(ctx)) throw IllegalStateException(status(ctx))
            // A missing or unreadable receipt counts as none.
            val pending = runCatching {
                JSONObject(prefs(ctx).getString("pending", "")!!)
            }.getOrNull()
            // A receipt younger than 15 minutes blocks a new install; an older one is ignored and
            // overwritten below.
            if (pending != null && System.currentTimeMillis() - pending.optLong("time") < 15 * 60_000) {
                throw PendingInstallation()
            }
            // The digest must be 64 lowercase hex characters matching the file, so an uppercase
            // digest is rejected even when it names the same hash.
            if (!Regex("[a-f0-9]{64}").matches(expected) || !apk.isFile || sha(apk) != expected) {
                throw IllegalStateException("APK modifié ou absent")
            }
            // The token in the data URI makes each intent distinct for PendingIntent matching; the
            // extra carries it back to result().
            val intent = Intent(ctx, ShizukuInstallReceiver::class.java)
                .setAction("fr.selnora.atelierpatch.SHIZUKU_RESULT")
                .setData(Uri.parse("atelier-install://result/$token"))
                .putExtra("token", token)
            // Mutable so the installer can add its status extras to the broadcast.
            val resultCallback = PendingIntent.getBroadcast(
                ctx, token.hashCode(), intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // commit() writes synchronously, so the receipt is on disk before any result can
            // arrive; result() ignores broadcasts without one.
            prefs(ctx).edit()
                .putString(
                    "pending",
                    JSONObject()
                        .put("token", token)
                        .put("package", pkg)
                        .put("sha256", expected)
                        .put("reference", reference)
                        .put("background", background)
                        .put("time", System.currentTimeMillis())
                        .toString(),
                )
                .commit()
            // Set only after this call wrote the receipt, so the finally block never deletes a
            // receipt from an earlier install.
            ownReceipt = true
            waiting[token] = deferred
            // A job is attached only when the reference is 32 hex characters.
            Journal.record("info", "shizuku_install_requested", "Installation demandée : $pkg", job = reference.takeIf { Regex("[a-f0-9]{32}").matches(it) })
            note(ctx, "Installation via Shizuku", pkg, 0, apk.length())
            try {
                // The callback marks the install committed. For a background update that is no
                // longer installable it throws first, leaving committed false so the receipt is
                // removed.
                ShizukuPackageInstaller.install(ctx, apk, pkg, expected, resultCallback.intentSender, background, {
                    if (background && !ReadyUpdates.canInstall(ctx, reference)) {
                        throw IllegalStateException("Cette mise à jour a été retirée ou remplacée")
                    }
                    committed = true
                }) { done, total -> note(ctx, "Préparation de l’installation", pkg, done, total) }
            } catch (e: Exception) {
                // Once the callback has run, a failure may still leave a session with Android, so
                // the receipt is kept and callers are told to check first.
                if (committed) throw PendingInstallation()
                throw e
            }
            note(ctx, "Installation Android en cours", pkg, 0, 0)
            // From here on the receipt survives whatever happens during the wait.
            committed = true
            try {
                // Waits up to three minutes; after that, a broadcast can still update the receipt
                // within its 15-minute window.
                withTimeout(180_000) { deferred.await() }
            } catch (_: TimeoutCancellationException) {
                throw PendingInstallation()
            }
        } } finally {
            // Cleanup runs on every path and also removes the progress notification.
            waiting.remove(token)
            if (ownReceipt && !committed) prefs(ctx).edit().remove("pending").apply()
            ctx.getSystemService(NotificationManager::class.java).cancel(62901)
            mutex.unlock()
        }
    }

    fun result(ctx: Context, intent: Intent) {
        val pending = runCatching {
            JSONObject(prefs(ctx).getString("pending", "")!!)
        }.getOrNull() ?: return
        val token = intent.getStringExtra("token") ?: ""
        // A token that matches is still ignored once the receipt is older than 15 minutes.
        if (token != pending.optString("token") ||
            System.currentTimeMillis() - pending.optLong("time") > 15 * 60_000) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // Keeps only the first INSTALL_ code from the message, e.g. "Failure
        // [INSTALL_FAILED_VERSION_DOWNGRADE]" yields INSTALL_FAILED_VERSION_DOWNGRADE.
        val name = Regex("INSTALL_[A-Z_]+").find(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty())?.value.orEmpty()
        val installedPackage = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
        // A missing package name is accepted; a different one is ignored.
        if (installedPackage != null && installedPackage != pending.optString("package")) return
        val message = when (status) {
            PackageInstaller.STATUS_SUCCESS -> "Installation terminée"
            PackageInstaller.STATUS_PENDING_USER_ACTION -> "Une confirmation Android est nécessaire"
            else -> "Installation refusée par Android (code $status)" +
                (if (name.isBlank()) "" else " · $name")
        }
        val confirmation = if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        } else null
        Journal.record(
            if (status == PackageInstaller.STATUS_SUCCESS || status == PackageInstaller.STATUS_PENDING_USER_ACTION) "info" else "warning",
            "shizuku_install_result",
            "$message : ${pending.optString("package")}",
        )
        val outcome = Outcome(status, message, confirmation)
        // A confirmation request keeps the receipt so that the later broadcast for the same token
        // still matches.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            prefs(ctx).edit()
                .putString("last_result", JSONObject()
                    .put("package", pending.optString("package"))
                    .put("status", status)
                    .put("message", message)
                    .put("time", System.currentTimeMillis())
                    .toString())
                .remove("pending")
                .apply()
        }
        // Background installs report to ShizukuAutoInstall; a confirmation becomes a ReadyUpdates
        // notification carrying the token that matchesPendingConfirmation checks.
        if (pending.optBoolean("background")) {
            val reference = pending.optString("reference")
            val sha256 = pending.optString("sha256")
            ShizukuAutoInstall.recordOutcome(ctx, reference, sha256)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirmation != null) {
                ReadyUpdates.notify(ctx, reference, confirmation, token)
            }
        }
        // Completes only if install() is still waiting in this process; otherwise this does
        // nothing.
        waiting[token]?.complete(outcome)
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // Runs off the calling thread on the IO scope.
            scope.launch {
                ReadyUpdates.reconcile(ctx)
                QuickWidget.refresh(ctx)
            }
        }
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            note(ctx, message, pending.optString("package"))
        }
        revision.value++
    }

    /**
     * True only for a background receipt with the same token and reference that is under 15
     * minutes old; a blank token always fails.
     */
    fun matchesPendingConfirmation(ctx: Context, id: String, token: String): Boolean {
        if (token.isBlank()) return false
        val pending = runCatching { JSONObject(prefs(ctx).getString("pending", "")!!) }
            .getOrNull() ?: return false
        return pending.optBoolean("background") &&
            pending.optString("token") == token &&
            pending.optString("reference") == id &&
            System.currentTimeMillis() - pending.optLong("time") < 15 * 60_000
    }

    /**
     * Null when no result has been saved or it cannot be parsed.
     */
    fun lastResult(ctx: Context) = runCatching { JSONObject(prefs(ctx).getString("last_result", "")!!) }.getOrNull()

    @SuppressLint("WrongConstant")
    private fun note(ctx: Context, title: String, body: String, done: Long? = null, total: Long = 0) {
        val manager = ctx.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("shizuku-install", "Installations Shizuku", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(ctx, "shizuku-install")
            .setSmallIcon(R.drawable.ic_update).setContentTitle(title).setContentText(body)
            .setOnlyAlertOnce(true).setOngoing(done != null).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        done?.let { notification.setProgress(100, if (total > 0) (it * 100 / total).toInt().coerceIn(0, 100) else 0, total <= 0) }
        runCatching { manager.notify(62901, notification.build()) }
    }

    /**
     * Status is a PackageInstaller status; confirmation is set only for pending user action.
     */
    data class Outcome(val status: Int, val message: String, val confirmation: Intent? = null)
    /**
     * Means Android may still finish the install, so a retry should wait for its result.
     */
    class PendingInstallation : IllegalStateException("Installation transmise à Android ; vérifiez son résultat avant de réessayer")
}
