/*
 * Keeps prepared update APKs as pairs of files under filesDir/ready, named `<id>.json` (the
 * record) and `<id>.apk`, where id is a 32-character lowercase hex job id. Each record carries the
 * flags discarded, installed and superseded, and a record with none of them set whose APK is on
 * disk counts as available. reconcile compares every live record with the installed package and
 * either marks it installed or hands it to notify. notify first verifies the APK digest, then
 * supersedes older records of the same package and posts an ongoing notification. Every
 * notification uses the job id's hashCode as its id, which is how discard, notifyDeferred and
 * reconcile find and cancel it.
 */
package fr.selnora.atelier

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.core.app.NotificationCompat
import fr.selnora.shared.Journal
import java.io.File
import org.json.JSONObject

object ReadyUpdates {
    /**
     * Builds at most one prepared record per package. Jobs are sorted newest first, so putIfAbsent
     * keeps the latest one, and cached entries only fill packages that no job covered. Completed
     * ids are removed after this merge, so a completed newest job removes its package from the
     * result instead of falling back to an older one. Example: jobs A (created 5) and B (created
     * 9) for the same package keep B, and if B is in completed the result has nothing for that
     * package.
     */
    fun recoveryCandidates(
        jobs: List<JSONObject>,
        cached: List<JSONObject>,
        completed: Set<String>,
    ): List<JSONObject> {
        val out = LinkedHashMap<String, JSONObject>()
        jobs
            .filter {
                // The special-cased package is accepted from jobs only when its recipe has the
                // expected input_policy; any other package passes on status alone.
                it.optString("status") == "prepared" &&
                    (it.optString("package") != "com.citymapper.app.release" ||
                        it.optJSONObject("recipe")
                            ?.optString("input_policy") == "citymapper-provided-1160-v1")
            }
            .sortedByDescending { it.optLong("created") }
            .forEach { record ->
                val id = record.optString("id")
                if (id.matches(Regex("[a-f0-9]{32}"))) {
                    out.putIfAbsent(record.optString("package"), record)
                }
            }
        cached
            .filter {
                // Cached entries carry no recipe to check, so the special-cased package is never
                // taken from the cache.
                it.optString("status") == "prepared" &&
                    it.optString("package") != "com.citymapper.app.release"
            }
            .forEach { entry ->
                val id = entry.optString("job_id")
                if (id.matches(Regex("[a-f0-9]{32}"))) {
                    // The cached entry is copied before id is set from job_id, so the caller's
                    // object is left unchanged.
                    out.putIfAbsent(
                        entry.optString("package"),
                        JSONObject(entry.toString()).put("id", id),
                    )
                }
            }
        return out.values.filter { it.optString("id") !in completed }
    }

    /**
     * The JSON is kept with discarded set so that canInstall, availableFiles, notify and reconcile
     * all skip it, while the APK is deleted. Throws when no record exists.
     */
    fun discard(ctx: Context, id: String) {
        require(id.matches(Regex("[a-f0-9]{32}")))
        val rec = detail(ctx, id) ?: throw IllegalStateException("Préparation introuvable")
        rec.put("discarded", true).put("discarded_at", System.currentTimeMillis())
        File(ctx.filesDir, "ready/$id.json").writeText(rec.toString())
        File(ctx.filesDir, "ready/$id.apk").delete()
        ctx.getSystemService(NotificationManager::class.java).cancel(id.hashCode())
    }

    /**
     * Deleting the record removes every flag with it, so detail returns null and records and
     * availableFiles stop seeing this job.
     */
    fun allowRebuild(ctx: Context, id: String) {
        require(id.matches(Regex("[a-f0-9]{32}")))
        File(ctx.filesDir, "ready/$id.json").delete()
    }

    /** Retourne toutes les préparations connues sans modifier leur état. */
    fun records(ctx: Context): List<JSONObject> =
        File(ctx.filesDir, "ready").listFiles().orEmpty()
            .filter { it.extension == "json" }
            .mapNotNull { file ->
                runCatching {
                    // Records are accepted by their job field, not the file name, and _apk_present
                    // is added only to the returned object, never written back.
                    JSONObject(file.readText()).also { record ->
                        if (!record.optString("job").matches(Regex("[a-f0-9]{32}"))) return@runCatching null
                        record.put("_apk_present", File(file.parentFile, "${record.optString("job")}.apk").isFile)
                    }
                }.getOrNull()
            }

    /**
     * Follows superseded_by links for at most 16 hops. Example: A superseded_by B, and B has none,
     * gives B. It returns "" for a malformed id, a cycle, or a chain longer than 16. A missing
     * record ends the chain at the current id.
     */
    fun resolveId(ctx: Context, id: String): String {
        val seen = mutableSetOf<String>()
        var current = id
        repeat(16) {
            if (!current.matches(Regex("[a-f0-9]{32}")) || !seen.add(current)) return ""
            val next = detail(ctx, current)?.optString("superseded_by").orEmpty()
            if (next.isBlank()) return current
            current = next
        }
        return ""
    }

    /**
     * Same test as availableFiles, but keyed on the given id rather than the record's job field.
     */
    fun canInstall(ctx: Context, id: String): Boolean {
        val record = detail(ctx, id) ?: return false
        return !record.optBoolean("discarded") &&
            !record.optBoolean("installed") &&
            !record.optBoolean("superseded") &&
            File(ctx.filesDir, "ready/$id.apk").isFile
    }

    /**
     * Files are ordered by modification time, newest first. A file that cannot be read or parsed
     * is dropped rather than failing the whole list.
     */
    fun availableFiles(ctx: Context): List<File> = File(ctx.filesDir, "ready").listFiles().orEmpty()
        .filter { file ->
            file.extension == "json" && runCatching {
                val rec = JSONObject(file.readText())
                val id = rec.optString("job")
                !rec.optBoolean("discarded") &&
                    !rec.optBoolean("installed") &&
                    !rec.optBoolean("superseded") &&
                    id.matches(Regex("[a-f0-9]{32}")) &&
                    File(file.parentFile, "$id.apk").isFile
            }.getOrDefault(false)
        }.sortedByDescending { it.lastModified() }

    fun detail(ctx: Context, id: String): JSONObject? =
        if (!id.matches(Regex("[a-f0-9]{32}"))) null
        else runCatching { JSONObject(File(ctx.filesDir, "ready/$id.json").readText()) }.getOrNull()

    /**
     * The stamp has the same lastUpdateTime:size format that reconcile stores in checked_stamp, so
     * only a record whose hash check matched this exact installed build qualifies.
     */
    fun trustedInstalledSourceVersion(ctx: Context, installed: PackageInfo): String? {
        val path = installed.applicationInfo?.sourceDir ?: return null
        val stamp = "${installed.lastUpdateTime}:${File(path).length()}"
        return File(ctx.filesDir, "ready").listFiles().orEmpty()
            .filter { it.extension == "json" }
            .mapNotNull { file -> runCatching {
                val record = JSONObject(file.readText())
                // Among matching records, the one with the latest installed_at wins, falling back
                // to prepared_at when installed_at is missing.
                record.takeIf {
                    it.optString("package") == installed.packageName &&
                        it.optBoolean("installed") &&
                        it.optString("checked_stamp") == stamp &&
                        it.optBoolean("checked_match")
                }
            }.getOrNull() }
            .maxByOrNull { it.optLong("installed_at", it.optLong("prepared_at")) }
            ?.optString("version")
            ?.takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * Reposts notifications for available preparations whose id is no longer among the active
     * notifications, taking the id from the file name.
     */
    fun notifyDeferred(ctx: Context) {
        val manager = ctx.getSystemService(NotificationManager::class.java)
        val active = manager.activeNotifications.map { it.id }.toSet()
        availableFiles(ctx).forEach { file ->
            val id = file.nameWithoutExtension
            if (id.hashCode() !in active) notify(ctx, id)
        }
    }

    /**
     * Returns without posting for unknown, discarded, installed or superseded records, or when the
     * APK is missing.
     */
    fun notify(ctx: Context, id: String, confirmation: Intent? = null, token: String = "") {
        val rec = detail(ctx, id) ?: return
        if (rec.optBoolean("discarded") || rec.optBoolean("installed") || rec.optBoolean("superseded")) return
        val recordPath = File(ctx.filesDir, "ready/$id.json")
        // prepared_at is filled from the file's modification time and saved, so later age
        // comparisons against other records use a stable value.
        if (!rec.has("prepared_at")) {
            rec.put("prepared_at", recordPath.lastModified())
            recordPath.writeText(rec.toString())
        }
        val apk = File(ctx.filesDir, "ready/$id.apk")
        if (!apk.isFile) return
        // Only a 64-character hex apk_sha256 that equals the APK's hash counts. Without it,
        // nothing is replaced or posted.
        val digest = rec.optString("apk_sha256").takeIf { it.matches(Regex("[a-f0-9]{64}")) }
        val verifiedCandidate = digest != null && runCatching { sha(apk) == digest }.getOrDefault(false)
        if (!verifiedCandidate) {
            Journal.record(
                "warning",
                "ready_apk_replace_unverified",
                "Nouvelle APK non vérifiée ; les anciennes préparations sont conservées",
                job = id,
            )
            return
        }
        // L'APK la plus récente est maintenant vérifiée. Seulement alors les
        // anciennes fichiers sont remplacés, supprimés et masqués de cette file
        // unique par paquet.
        File(ctx.filesDir, "ready").listFiles().orEmpty()
            .filter { it.extension == "json" && it.name != recordPath.name }
            .mapNotNull { file -> runCatching { JSONObject(file.readText()) }.getOrNull()?.let { file to it } }
            .filter {
                it.second.optString("package") == rec.optString("package") &&
                    !it.second.optBoolean("discarded") &&
                    !it.second.optBoolean("superseded")
            }
            .forEach { (oldRecord, old) ->
                val oldId = old.optString("job")
                if (!oldId.matches(Regex("[a-f0-9]{32}"))) return@forEach
                // An older record's age is its prepared_at, or its file time if prepared_at is
                // missing. Records of equal age are also replaced.
                val comparableAge = old.optLong("prepared_at", oldRecord.lastModified())
                if (comparableAge > rec.optLong("prepared_at")) return@forEach
                val oldApk = File(apk.parentFile, "$oldId.apk")
                // If the old APK cannot be deleted, its record and notification are left exactly
                // as they were.
                if (oldApk.exists() && !oldApk.delete()) {
                    Journal.record(
                        "warning",
                        "ready_apk_replace_failed",
                        "Impossible de supprimer l’ancienne APK prête ; elle est conservée",
                        job = oldId,
                    )
                    return@forEach
                }
                // Installed records are not flagged superseded, but they are still rewritten and
                // their notification is cancelled.
                if (!old.optBoolean("installed")) old.put("superseded", true).put("superseded_by", id)
                oldRecord.writeText(old.toString())
                ctx.getSystemService(NotificationManager::class.java).cancel(oldId.hashCode())
            }
        // Supersession above has already happened, so only the posting is skipped here.
        if (UpdateDevicePolicy.isPixel8a()) {
            // Sur le Pixel 8a, aucune notification n'est affichée pour une APK prête.
            ctx.getSystemService(NotificationManager::class.java).cancel(id.hashCode())
            return
        }
        // When ProposalWindow.allowed returns false, nothing is posted, but the replacements above
        // stay in effect.
        if (!ProposalWindow.allowed(Vault(ctx), packageName = ProposalWindow.calendarPackage(rec))) return
        val channel = "ready"
        val manager = ctx.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(
            channel,
            "Mises à jour prêtes",
            NotificationManager.IMPORTANCE_DEFAULT,
        ))
        val direct = Intent(ctx, InstallActivity::class.java)
            .putExtra("install", id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val showIntent = Intent(direct).setAction("fr.selnora.atelierpatch.CONFIRM_INSTALL")
        // FLAG_NO_CREATE returns null when no PendingIntent with this request code and an equal
        // intent exists. Extras are ignored in that match, so an earlier confirmation intent is
        // reused with its extras.
        val pending = if (confirmation == null || !ShizukuSupport.matchesPendingConfirmation(ctx, id, token)) {
            // Sans confirmation valide, réutilise seulement une intention déjà
            // enregistrée pour cette préparation.
            PendingIntent.getActivity(
                ctx,
                id.hashCode(),
                showIntent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
        } else {
            // A matching confirmation token replaces any earlier extras through
            // FLAG_UPDATE_CURRENT.
            PendingIntent.getActivity(
                ctx,
                id.hashCode(),
                showIntent.putExtra("confirmation", confirmation)
                    .putExtra("confirmation_token", token),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } ?: PendingIntent.getActivity(
            // Sinon, ouvre directement l'écran d'installation.
            ctx,
            id.hashCode(),
            direct,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The title switches to reinstall wording when reconcile has found the package
        // uninstalled.
        val note = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_update)
            .setContentTitle(if (rec.optBoolean("reinstall_required")) "Réinstallation disponible" else "Mise à jour prête")
            .setContentText("${rec.optString("name", rec.optString("package"))} · ${rec.optString("version")}")
            .setWhen(rec.optLong("prepared_at"))
            .setContentIntent(pending)
            // Conserve la notification jusqu'à l'installation ou la
            // suppression. Le toucher n'annule pas.
            .setAutoCancel(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        // Empêche l'effacement de la notification par l'utilisateur.
        note.flags = note.flags or Notification.FLAG_NO_CLEAR
        // Posting with the same id replaces any earlier notification for this job.
        manager.notify(id.hashCode(), note)
    }

    // Par défaut, les copies d'APK déjà installées sont supprimées.
    fun removeInstalledCopies(ctx: Context): Boolean =
        Vault(ctx).get("apk_remove_installed", "true") == "true"

    /**
     * Each pass handles one record at a time, and a record that cannot be read is skipped without
     * stopping the pass.
     */
    fun reconcile(ctx: Context) {
        val removeInstalledCopies = removeInstalledCopies(ctx)
        val pm = ctx.packageManager
        val dir = File(ctx.filesDir, "ready")
        dir.listFiles().orEmpty().filter { it.extension == "json" }.forEach { file ->
            val record = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return@forEach
            // Discarded and superseded records are never revisited.
            if (record.optBoolean("discarded") || record.optBoolean("superseded")) return@forEach
            // Une préparation Citymapper hors de la politique d'entrée attendue
            // et non installée est écartée.
            if (record.optString("source_package") == "com.citymapper.app.release" &&
                record.optString("input_policy") != "citymapper-provided-1160-v1" &&
                !record.optBoolean("installed")
            ) {
                // The special-cased source package outside its expected input policy is discarded,
                // but only while it is not installed.
                record.put("discarded", true)
                    .put("discard_reason", "Original Citymapper remplacé par le bundle adapté à cet appareil")
                file.writeText(record.toString())
                ctx.getSystemService(NotificationManager::class.java)
                    .cancel(record.optString("job").hashCode())
                return@forEach
            }
            // This is set in memory only and is saved with the next write to the record, if there
            // is one.
            if (!record.has("prepared_at")) record.put("prepared_at", file.lastModified())
            val id = record.optString("job")
            // The record's job must match its own file name, otherwise the record is ignored.
            if (!id.matches(Regex("[a-f0-9]{32}")) || file.name != "$id.json") return@forEach
            // getPackageInfo throws when the package is absent, which becomes null here.
            val info = runCatching { pm.getPackageInfo(record.getString("package"), 0) }.getOrNull()
            if (info == null) {
                // Application absente : une réinstallation redevient possible.
                if (record.optBoolean("installed")) {
                    // The stale check fields are reset, so the absent app cannot later confirm a
                    // match, and notify shows reinstall wording.
                    record.put("installed", false)
                        .put("reinstall_required", true)
                        // ces indicateurs ne décrivaient plus l'app absente et
                        // ne doivent plus confirmer une réinstallation.
                        .put("checked_stamp", "absent")
                        .put("checked_match", false)
                        .remove("installed_at")
                    file.writeText(record.toString())
                }
                // With the app absent and no APK left, there is nothing to check or offer.
                if (!File(file.parentFile, "$id.apk").isFile) return@forEach
            }
            val apk = File(file.parentFile, "$id.apk")
            if (!apk.exists()) return@forEach
            // The APK hash is computed once and then cached in the record.
            val cachedHash = record.optString("apk_sha256").takeIf { it.isNotBlank() } ?: sha(apk)
            if (!record.has("apk_sha256")) record.put("apk_sha256", cachedHash).also { file.writeText(record.toString()) }
            val source = info?.applicationInfo?.sourceDir
            // Example: lastUpdateTime 1700 and an installed APK of 5000 bytes give the stamp
            // "1700:5000". An absent app gives "absent".
            val stamp = if (info == null || source == null) "absent" else "${info.lastUpdateTime}:${File(source).length()}"
            val matches = when {
                // An unchanged stamp reuses the earlier result, so the installed APK is not hashed
                // again.
                stamp == record.optString("checked_stamp") -> record.optBoolean("checked_match")
                source != null -> runCatching { sha(File(source)) == cachedHash }.getOrDefault(false)
                else -> false
            }
            if (stamp != record.optString("checked_stamp")) {
                record.put("checked_stamp", stamp).put("checked_match", matches).also {
                    file.writeText(record.toString())
                }
            }
            // A match means this exact APK is the one installed.
            if (matches) {
                if (!record.optBoolean("installed")) {
                    record.put("installed", true)
                        .put("installed_at", System.currentTimeMillis())
                        .remove("reinstall_required")
                    file.writeText(record.toString())
                }
                // L'APK n'est conservée que si le réglage apk_remove_installed
                // est désactivé.
                if (removeInstalledCopies) {
                    apk.delete()
                }
                ctx.getSystemService(NotificationManager::class.java).cancel(id.hashCode())
            } else if (!record.optBoolean("installed")) {
                notify(ctx, id)
            }
        }
    }
}
