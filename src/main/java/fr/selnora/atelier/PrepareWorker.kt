/*
 * Schedules and runs background preparation of updates through WorkManager. Callers use the
 * companion functions to keep one periodic "watch" job, to queue manual requests and start
 * AtelierService, or to enqueue a one-time "recovery" job that drains ManualQueue. Each run first
 * does best-effort client and microG update checks, then hands its input to PreparationRunner and
 * turns the outcome into a WorkManager result. Queue entries, the stored interval in
 * "tracking-watchdog" and the unique work names are the state shared between scheduling and
 * running.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PrepareWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    companion object {
        /**
         * Both the periodic and the recovery requests wait for a connected network and a battery
         * that is not low.
         */
        fun constraints() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).setRequiresBatteryNotLow(true).build()
        fun schedule(ctx: Context, hours: Long = 1) {
            val intervalHours = hours.coerceIn(1, 24)
            // The interval and the first delay use the same clamped value, so 0 becomes 1 hour and
            // 48 becomes 24.
            val req = PeriodicWorkRequestBuilder<PrepareWorker>(intervalHours, TimeUnit.HOURS).setInitialDelay(hours.coerceIn(1, 24), TimeUnit.HOURS).addTag("preparation").setConstraints(constraints()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES).build()
            val prefs = ctx.getSharedPreferences("tracking-watchdog", Context.MODE_PRIVATE)
            val hours = hours.coerceIn(1, 24)
            // If the clamped interval matches the stored one (for example a stored 24 and a
            // request of 48), KEEP leaves the job as it is; any other value, including the default
            // 0 on first use, replaces it with UPDATE.
            val policy = if (prefs.getLong("hours", 0L) == hours) ExistingPeriodicWorkPolicy.KEEP else ExistingPeriodicWorkPolicy.UPDATE
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("watch", policy, req)
            prefs.edit().putLong("hours", hours).apply()
        }
        /**
         * The periodic job is restarted with the "hours" value from Vault, and 1 hour is used if
         * that value does not parse as a number.
         */
        fun cancel(ctx: Context) { ManualQueue.clear(ctx); AtelierService.cancelPreparation(ctx); val wm = WorkManager.getInstance(ctx); wm.cancelUniqueWork("manual"); wm.cancelUniqueWork("recovery"); wm.cancelUniqueWork("watch"); schedule(ctx, Vault(ctx).get("hours", "1").toLongOrNull() ?: 1L) }
        /**
         * KEEP means that while a "recovery" job is pending or running, another call does not add
         * a second one.
         */
        fun recover(ctx: Context) { val r = OneTimeWorkRequestBuilder<PrepareWorker>().addTag("preparation").setInputData(Data.Builder().put("skip_check", true).put("recovery", true).build()).setConstraints(constraints()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES).build(); WorkManager.getInstance(ctx).enqueueUniqueWork("recovery", ExistingWorkPolicy.KEEP, r) }
        fun batch(ctx: Context, id: String, force: Boolean = true) { ManualQueue.add(ctx, null, true, force, id); AtelierService.start(ctx, focus = false) }
        /**
         * The id must be 32 lowercase hex characters, or require throws IllegalArgumentException
         * before any state is written.
         */
        fun install(ctx: Context, id: String, pkg: String) { require(id.matches(Regex("[a-f0-9]{32}"))); InstallationRequests.set(ctx, id); ManualQueue.add(ctx, pkg, true, true, job = id); RuntimeState.update(ctx, "Récupération de l’APK demandée", true, id); AtelierService.start(ctx, focus = false); recover(ctx) }
        fun now(ctx: Context, pkg: String? = null, skipCheck: Boolean = false, force: Boolean = true) { ManualQueue.add(ctx, pkg, skipCheck, force); AtelierService.start(ctx, focus = false) }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val c = ProgressNotifications.build(applicationContext, "Préparation des mises à jour")
        // Android 14 and later need an explicit foreground service type, so the special-use type
        // is passed there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ForegroundInfo(410, c, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE) else ForegroundInfo(410, c)
    }

    override suspend fun doWork(): Result {
        // Update checks run off the main thread; any failure in them is ignored so preparation still runs.
        withContext(Dispatchers.IO) {
            runCatching {
                if (Vault(applicationContext).get("token").isNotBlank()) {
                    val resp = Relay(applicationContext).request("/api/client-updates/announcement")
                    ClientUpdates.receive(applicationContext, JSONObject(resp))
                }
                MicroGUpdates.checkDue(applicationContext).also {
                    MicroGUpdates.notifyIfAllowed(applicationContext, it)
                    if (MicroGUpdates.shouldAutoInstall(applicationContext)) ShizukuAutoInstall.enqueue(applicationContext)
                }
            }
        }
        // A normal run does no preparation while the service is watching; a recovery run goes on.
        if (AtelierService.isWatching(applicationContext) && !inputData.getBoolean("recovery", false)) { Diagnostics.flush(applicationContext); return Result.success() }
        // In recovery mode, keep working through the manual queue until it is empty.
        while (true) {
            val entry = if (inputData.getBoolean("recovery", false)) ManualQueue.first(applicationContext) else null
            // If the recovery queue is empty, the worker's own input data is used instead.
            val data = entry?.let(ManualQueue::data) ?: inputData
            val out = PreparationRunner(applicationContext, data, ::setProgressAsync, { setForeground(getForegroundInfo()) }).run()
            if (out == PreparationOutcome.RETRY) return Result.retry()
            // YIELD without a queue entry hands the work on to a recovery job and ends this run as
            // a success.
            if (out == PreparationOutcome.YIELD && entry == null) { recover(applicationContext); return Result.success() }
            // An entry is removed only on COMPLETE, so any other outcome leaves it first in the
            // queue for the next loop pass.
            if (entry != null && out == PreparationOutcome.COMPLETE) ManualQueue.remove(applicationContext, entry.getString("id"))
            if (!inputData.getBoolean("recovery", false)) return Result.success()
            // Recovery runs stop only when no queue entry is left.
            if (ManualQueue.first(applicationContext) == null) return Result.success()
        }
    }
}
