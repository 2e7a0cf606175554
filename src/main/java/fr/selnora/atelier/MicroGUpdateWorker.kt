/*
 * Runs the periodic background update: it checks whether a release is due and installable now,
 * downloads it, then installs it automatically or only notifies. Each path, including failures,
 * returns success, so WorkManager doesn't retry. Errors are recorded in the journal and fall back
 * to a notification.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import fr.selnora.shared.Journal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MicroGUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        ShizukuSupport.init(applicationContext)
        // The checks short-circuit in order, so nothing is fetched when auto updates are off, no
        // release is due, or now isn't allowed.
        if (!MicroGUpdates.autoUpdatesEnabled(applicationContext)) return@withContext Result.success()
        val release = MicroGUpdates.checkDue(applicationContext)
        if (release == null || !MicroGUpdates.available(applicationContext, release) || !MicroGUpdates.allowedNow(applicationContext))
            return@withContext Result.success()
        try {
            MicroGUpdates.download(applicationContext, release)
        } catch (error: Exception) {
            Journal.record("warning", "microg_auto_prepare", error.javaClass.simpleName)
            MicroGUpdates.notifyIfAllowed(applicationContext, release)
            return@withContext Result.success()
        }
        try {
            if (MicroGUpdates.shouldAutoInstall(applicationContext)) {
                MicroGUpdates.autoInstallIfAvailable(applicationContext)
            } else {
                MicroGUpdates.notifyIfAllowed(applicationContext, release)
            }
        } catch (error: Exception) {
            Journal.record("warning", "microg_auto_prepare", error.javaClass.simpleName)
            MicroGUpdates.notifyIfAllowed(applicationContext, release)
        }
        Result.success()
    }
}
