/*
 * Runs as a WorkManager job that installs ready updates in the background through Shizuku, but
 * only when automatic installs are enabled and Shizuku is ready. It scans the ready update files
 * and puts each one through a chain of filters: package, hash, pending state, installed version,
 * version name and signer. A run starts at most one installation and then ends. After a started
 * install, it queues another one-time run behind itself, so any remaining updates are handled by
 * later runs. The companion object schedules a unique one-time job and a 15-minute periodic watch,
 * and it stores processed id-to-hash results in shared preferences so that repeats are skipped.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.selnora.shared.Journal
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShizukuAutoInstall(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        ShizukuSupport.init(context)
        // A disabled or unready state ends the run with success, so WorkManager does not schedule
        // a retry.
        if (!allowed(context) || !ShizukuSupport.ready(context)) return@withContext Result.success()
        if (MicroGUpdates.autoInstallIfAvailable(context)) return@withContext Result.success()
        if (UpdateDevicePolicy.isPixel8a()) {
            return@withContext Result.success()
        }
        // Only the first ready file for each package is considered in a run, because the add call
        // in the filter below returns false for a duplicate.
        val seenPackages = LinkedHashSet<String>()
        val preferences = preferences(context)
        ReadyUpdates.availableFiles(context).forEach { file ->
            if (!allowed(context) || !ShizukuSupport.ready(context)) return@withContext Result.success()
            val id = file.nameWithoutExtension
            val meta = ReadyUpdates.detail(context, id) ?: return@forEach
            val packageName = meta.optString("package")
            // The app's own package and its ".engine" package are excluded here. For example, for
            // "a.b", both "a.b" and "a.b.engine" are skipped.
            val managedTarget = packageName.isNotBlank() && (
                packageName == context.packageName ||
                    packageName == "${context.packageName}.engine"
                )
            if (packageName.isBlank() || managedTarget || meta.optBoolean("reinstall_required") ||
                !allowed(context, ProposalWindow.calendarPackage(meta)) || !seenPackages.add(packageName)
            ) return@forEach
            val hash = meta.optString("apk_sha256")
            // A file is skipped when its hash is not 64 lowercase hex characters, when the same
            // hash is already recorded for this id, when this id is the pending installation, or
            // when it is not installable.
            if (!validHash.matches(hash) || preferences.getString(id, null) == hash ||
                InstallationRequests.pending(context) == id || !ReadyUpdates.canInstall(context, id)
            ) return@forEach
            val installed = InstallationConflict.installed(context, packageName) ?: return@forEach
            val apk = File(file.parentFile, "$id.apk")
            val archive = context.packageManager.getPackageArchiveInfo(apk.path, 0) ?: return@forEach
            val replacementVersion = PackageInfoCompat.getLongVersionCode(archive)
            val installedVersion = PackageInfoCompat.getLongVersionCode(installed)
            // Downgrades are rejected. For example, installed code 42 against archive code 41 is
            // skipped, while equal codes go on to the same-APK check below.
            if (archive.packageName != packageName || replacementVersion < installedVersion) return@forEach
            // When no trusted source version exists, the installed versionName is used instead,
            // and a blank result skips the file.
            val sourceVersion = ReadyUpdates.trustedInstalledSourceVersion(context, installed)
                ?: installed.versionName.orEmpty()
            val proposedVersion = meta.optString("version")
            if (sourceVersion.isBlank() || proposedVersion.isBlank() ||
                compareAppVersions(proposedVersion, sourceVersion) < 0 ||
                !validHash.matches(meta.optString("certificate")) ||
                !InstallationConflict.sameSigner(context, packageName, meta.optString("certificate"))
            ) return@forEach
            // Same version already installed from an identical APK: nothing to install, only reconcile.
            if (replacementVersion == installedVersion &&
                installed.applicationInfo?.sourceDir?.let { installedFile ->
                    runCatching { sha(File(installedFile)) == hash }.getOrDefault(false)
                } == true
            ) {
                ReadyUpdates.reconcile(context)
                return@forEach
            }
            try {
                ShizukuSupport.install(context, apk, packageName, hash, id, background = true)
                // APPEND_OR_REPLACE queues the next run behind this one, so the remaining files
                // are scanned after this run returns.
                enqueue(context, true)
                return@withContext Result.success()
            } catch (_: ShizukuSupport.PendingInstallation) {
                return@withContext Result.success()
            } catch (error: Exception) {
                // Cancellation is rethrown so the worker stops instead of logging it as a deferred
                // install.
                if (error is CancellationException) throw error
                Journal.record(
                    "warning", "shizuku_auto_deferred", error.message ?: "Installation automatique différée",
                    job = id,
                )
                // A failure is logged and reported as success, which avoids WorkManager backoff
                // and leaves the retry to a later run.
                return@withContext Result.success()
            }
        }
        Result.success()
    }

    companion object {
        private const val immediate = "shizuku-auto-install"
        private const val periodic = "shizuku-auto-watch"
        /**
         * This matches exactly 64 lowercase hex characters, the form of a hex SHA-256 digest.
         */
        private val validHash = Regex("[a-f0-9]{64}")
        private fun preferences(ctx: Context) =
            ctx.getSharedPreferences("shizuku-auto-result", Context.MODE_PRIVATE)

        /**
         * Without a package, only the global toggle is checked; with a package, its proposal
         * window must also allow it.
         */
        fun allowed(ctx: Context, packageName: String? = null) =
            ShizukuSupport.autoEnabled(ctx) &&
                (packageName == null || ProposalWindow.allowed(Vault(ctx), packageName = packageName))

        fun enqueue(ctx: Context) {
            enqueue(ctx, false)
        }

        private fun enqueue(ctx: Context, queued: Boolean) {
            if (!ShizukuSupport.autoEnabled(ctx)) return
            val request = OneTimeWorkRequestBuilder<ShizukuAutoInstall>()
                .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                immediate, if (queued) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP, request,
            )
        }

        /**
         * When automatic installs are disabled, both unique jobs are cancelled. Otherwise KEEP
         * preserves an existing periodic schedule, and an immediate run is requested as well.
         */
        fun reschedule(ctx: Context) {
            val work = WorkManager.getInstance(ctx)
            if (!ShizukuSupport.autoEnabled(ctx)) {
                work.cancelUniqueWork(immediate)
                work.cancelUniqueWork(periodic)
                return
            }
            val request = PeriodicWorkRequestBuilder<ShizukuAutoInstall>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
                .build()
            work.enqueueUniquePeriodicWork(periodic, ExistingPeriodicWorkPolicy.KEEP, request)
            enqueue(ctx)
        }

        fun recordOutcome(ctx: Context, id: String, hash: String) {
            if (!Regex("[a-f0-9]{32}").matches(id) || !validHash.matches(hash)) return
            val preferences = preferences(ctx)
            val stale = preferences.all.keys - id
            val editor = preferences.edit()
            // Pruning starts only once 128 or more other ids are stored, and it removes just those
            // with no ready JSON. For example, with 130 stale ids where 5 still have files, 125
            // are removed.
            if (stale.size >= 128) {
                stale.filter { !File(ctx.filesDir, "ready/$it.json").isFile }.forEach { editor.remove(it) }
            }
            editor.putString(id, hash).apply()
        }
    }
}
