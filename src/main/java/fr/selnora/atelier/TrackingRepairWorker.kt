/*
 * Runs TrackingWatchdog.repairNow as WorkManager work and reports success whenever it returns
 * without throwing.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class TrackingRepairWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        TrackingWatchdog.repairNow(applicationContext)
        return Result.success()
    }
}
