/*
 * Keeps background tracking alive. restore schedules preparation, a 15-minute repair job and a
 * 6-hour update job, then starts the service or recovers preparation when needed. repairLater
 * queues one delayed repair, and TrackingRepairWorker runs repairNow, which calls restore and
 * retries a continuous start. All three return early while setup is pending.
 */
package fr.selnora.atelier

import android.content.Context
import android.os.SystemClock
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import fr.selnora.shared.Journal
import java.util.concurrent.TimeUnit

object TrackingWatchdog {
    /**
     * Elapsed-realtime milliseconds of the last passing attempt, kept only in memory. Zero means
     * none yet, so a new process starts unthrottled.
     */
    private var lastVisibleAttempt = 0L

    /**
     * Falls back to eco when nothing is stored. Only continuous is tested in this file.
     */
    fun mode(ctx: Context): String = Vault(ctx).get("background_mode", "eco")

    fun restore(ctx: Context, visible: Boolean = false, bootEvent: Boolean = false) {
        val app = ctx.applicationContext
        if (Vault(app).get("token").isBlank() || Vault(app).get("setup_pending") == "true") return
        // A value that is not a whole number falls back to 1, e.g. "1.5" gives 1.
        PrepareWorker.schedule(app, Vault(app).get("hours", "1").toLongOrNull() ?: 1)
        val request = PeriodicWorkRequestBuilder<TrackingRepairWorker>(15, TimeUnit.MINUTES)
            .addTag("monitoring")
            .build()
        // KEEP leaves an existing schedule untouched, so repeated restore calls do not reset the
        // period.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
            "tracking-watchdog", ExistingPeriodicWorkPolicy.KEEP, request
        )
        // MicroG RE's own check, at the 6-hour pace of MicroGUpdates.checkDue; it does nothing
        // while its automatic updates are off.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
            "microg-updates", ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<MicroGUpdateWorker>(6, TimeUnit.HOURS).build()
        )

        if (visible || bootEvent) {
            val now = SystemClock.elapsedRealtime()
            // Visible attempts are throttled to one per 5 seconds; boot events always pass.
            if (bootEvent || now - lastVisibleAttempt > 5_000 || lastVisibleAttempt == 0L) {
            lastVisibleAttempt = now
            when {
                // Continuous mode is checked first. When neither case holds, nothing is started.
                mode(app) == "continuous" && !AtelierService.isWatching(app) -> AtelierService.start(ctx, true)
                ManualQueue.first(app) != null && !AtelierService.isAlive() -> AtelierService.start(ctx, false)
            }
            }
        }

        // Runs on every call, visible or not, whenever work is queued and neither the runtime nor
        // the service is active.
        if (ManualQueue.first(app) != null && !RuntimeState.busy(app) && !AtelierService.isAlive()) {
            PrepareWorker.recover(app)
        }
    }

    fun repairLater(ctx: Context) {
        if (Vault(ctx).get("token").isBlank() || Vault(ctx).get("setup_pending") == "true") return
        // KEEP means a repair already waiting keeps its first 15-second delay instead of being
        // pushed back.
        val request = OneTimeWorkRequestBuilder<TrackingRepairWorker>()
            .setInitialDelay(15, TimeUnit.SECONDS)
            .addTag("monitoring")
            .build()
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "tracking-repair", ExistingWorkPolicy.KEEP, request
        )
    }

    /**
     * The token is checked only inside restore, so with a blank token the start and recovery below
     * still run.
     */
    fun repairNow(ctx: Context) {
        if (Vault(ctx).get("setup_pending") == "true") return
        restore(ctx)
        if (mode(ctx) == "continuous" && !AtelierService.isWatching(ctx)) {
            val started = AtelierService.start(ctx, true)
            // A refused start is only logged here, not retried.
            if (!started) Journal.record("info", "monitor_deferred",
                "Suivi continu conservé ; redémarrage différé par Android. Reprise lors de la prochaine ouverture autorisée.")
        }
        if (ManualQueue.first(ctx) != null && !RuntimeState.busy(ctx) && !AtelierService.isAlive()) {
            PrepareWorker.recover(ctx)
        }
    }
}
