package fr.selnora.atelier

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.work.Data
import androidx.work.workDataOf
import fr.selnora.shared.Journal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The foreground service. It runs the preparations asked for (the manual queue) and, with focus
 * (continuous tracking, "background_mode" = "continuous"), keeps following the server between them
 * in place of the hourly PrepareWorker run.
 */
class AtelierService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var loop: Job? = null
    @Volatile private var watching = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() { super.onCreate(); instance = this }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is Android restarting a sticky, that is watching, service.
        if (intent == null || intent.getBooleanExtra("focus", false)) watching = true
        val note = ProgressNotifications.build(this, if (watching) "Suivi des préparations" else "Préparation des mises à jour")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(411, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(411, note)
        if (loop?.isActive == true) wake.trySend(Unit) else loop = scope.launch { work() }
        return if (watching) START_STICKY else START_NOT_STICKY
    }

    override fun onDestroy() { scope.cancel(); if (instance === this) instance = null; super.onDestroy() }

    private fun show(title: String) =
        getSystemService(NotificationManager::class.java).notify(411, ProgressNotifications.build(this, title))

    private fun runner(data: Data) =
        PreparationRunner(applicationContext, data, { show(it.getString("message") ?: "Préparation") }, {})

    private suspend fun work() {
        var lastCheck = 0L
        while (true) {
            watching = watching && Vault(this).get("background_mode", "eco") == "continuous"
            val entry = ManualQueue.first(this)
            if (entry == null && !watching) break
            val out = runCatching {
                if (entry != null) runner(ManualQueue.data(entry)).run().also {
                    if (it == PreparationOutcome.COMPLETE) ManualQueue.remove(this, entry.getString("id"))
                } else {
                    // Between requests the server is followed: ready jobs are prepared, and the
                    // update check runs every "hours", as the periodic worker would.
                    val hours = (Vault(this).get("hours", "1").toLongOrNull() ?: 1L).coerceIn(1, 24)
                    val check = System.currentTimeMillis() - lastCheck >= hours * 3_600_000L
                    runner(workDataOf("skip_check" to !check, "force" to false)).run().also {
                        if (check && it == PreparationOutcome.COMPLETE) lastCheck = System.currentTimeMillis()
                    }
                }
            }.onFailure {
                Journal.record("warning", "service_preparation_failed", it.message ?: "Préparation interrompue")
            }.getOrNull()
            if (entry != null && (out == PreparationOutcome.COMPLETE || out == PreparationOutcome.YIELD)) continue
            // A request that failed is left to the recovery worker, which waits for the network.
            if (entry != null) {
                PrepareWorker.recover(this)
                if (!watching) break
            }
            show("Suivi des préparations")
            withTimeoutOrNull(60_000) { wake.receive() }
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        @Volatile private var instance: AtelierService? = null

        /**
         * Starts the service in the foreground; focus keeps it following the server. False when
         * Android refuses a foreground start from the background.
         */
        fun start(ctx: Context, focus: Boolean): Boolean = try {
            ctx.startForegroundService(Intent(ctx, AtelierService::class.java).putExtra("focus", focus))
            true
        } catch (refused: IllegalStateException) {
            Journal.record("info", "service_start_refused", refused.message ?: "Démarrage refusé par Android")
            false
        }

        /** Stops the preparation under way; continuous tracking goes on. */
        fun cancelPreparation(ctx: Context) {
            PreparationRunner.running.values.forEach { it.cancel() }
            instance?.takeIf { !it.watching }?.let { it.loop?.cancel(); it.stopForeground(STOP_FOREGROUND_REMOVE); it.stopSelf() }
        }

        /** True while the service follows the server in continuous mode. */
        fun isWatching(ctx: Context): Boolean =
            instance?.watching == true && Vault(ctx).get("background_mode", "eco") == "continuous"

        fun isAlive(): Boolean = instance != null

        /** Drops the local preparation of one job, for example before the server restarts it. */
        fun interruptTask(ctx: Context, id: String) { PreparationRunner.running[id]?.cancel() }
    }
}
