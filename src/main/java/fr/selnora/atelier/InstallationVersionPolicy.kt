/*
 * Decides whether a candidate APK with a lower version code may replace the installed build. When
 * it may, the manifest versionCode is rewritten to Int.MAX_VALUE, the written copy is checked
 * again, and the result is stored in preferences under the output file name. adapt applies the
 * rule in keepMaximum, and detail reads a stored record back under the key "$id.apk".
 */
package fr.selnora.atelier

import android.content.Context
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat
import com.reandroid.apk.ApkModule
import fr.selnora.shared.Journal
import java.io.File
import org.json.JSONObject

object InstallationVersionPolicy {
    private val googlePackages = setOf(
        "app.landadex.android.youtube",
        "app.landadex.android.apps.youtube.music",
    )

    /**
     * All four conditions must hold. Example: installed code 2147483647 with "19.10" and candidate
     * code 1540 with "19.16" pass when compareAppVersions returns a value of 0 or more.
     */
    fun keepMaximum(
        pkg: String,
        installedCode: Long,
        candidateCode: Long,
        installedVersion: String,
        candidateVersion: String,
    ): Boolean = pkg in googlePackages &&
        installedCode == Int.MAX_VALUE.toLong() &&
        candidateCode < installedCode &&
        compareAppVersions(candidateVersion, installedVersion) >= 0

    fun adapt(ctx: Context, input: File, output: File, candidate: PackageInfo, installed: PackageInfo?): File {
        val store = ctx.getSharedPreferences("installation-version-policy", Context.MODE_PRIVATE)
        // The earlier record is removed first, so detail does not report an old adaptation when
        // the input is returned unchanged or an exception is thrown.
        store.edit().remove(output.name).apply()
        val current = installed ?: return input
        val installedCode = PackageInfoCompat.getLongVersionCode(current)
        val candidateCode = PackageInfoCompat.getLongVersionCode(candidate)
        // When nothing is installed, or the candidate code is equal or higher, the input file is
        // returned untouched.
        if (candidateCode >= installedCode) return input

        val trustedVersion = ReadyUpdates.trustedInstalledSourceVersion(ctx, current)
        // The version name from ReadyUpdates is used when available. Otherwise the installed
        // versionName is used, or "" if it is null. Which source was used is stored as
        // comparison_basis.
        val verifiedVersion = trustedVersion ?: current.versionName.orEmpty()
        // Every lower-coded candidate that fails keepMaximum ends here with OlderCandidate.
        if (!keepMaximum(
                candidate.packageName,
                installedCode,
                candidateCode,
                verifiedVersion,
                candidate.versionName.orEmpty(),
            )
        ) throw OlderCandidate(
            candidate.packageName,
            installedCode,
            candidateCode,
            verifiedVersion,
            candidate.versionName.orEmpty(),
        )

        // Rewrite the candidate so its versionCode matches the installed maximum.
        val compatible = File(output.parentFile, "${output.name}.build-compatible")
        // The module is closed in finally, even when writing the compatible copy fails.
        val module = ApkModule.loadApkFile(input)
        try {
            val manifest = module.androidManifest
            // getOrCreate adds the attribute if the manifest lacks it. keepMaximum already
            // requires installedCode to be Int.MAX_VALUE, so the new code equals the installed
            // code.
            manifest.manifestElement
                .getOrCreateAndroidAttribute("versionCode", android.R.attr.versionCode)
                .data = Int.MAX_VALUE
            module.refreshManifest()
            module.createApkFileWriter(compatible).use { writer -> writer.write() }
        } finally {
            module.close()
        }

        // Android parses the written file again. The package name, versionName and the code equal
        // to installedCode must all survive the rewrite, or error throws.
        val archive = ctx.packageManager.getPackageArchiveInfo(compatible.absolutePath, 0)
            ?: error("Manifeste adapt\u00e9 illisible")
        if (archive.packageName != candidate.packageName ||
            archive.versionName != candidate.versionName ||
            PackageInfoCompat.getLongVersionCode(archive) != installedCode
        ) error("Contr\u00f4le du build adapt\u00e9 en \u00e9chec")

        store.edit().putString(
            output.name,
            JSONObject()
                .put("policy", "preserve_existing_maximum")
                .put("original_version_code", candidateCode)
                .put("effective_version_code", installedCode)
                .put("installed_version", verifiedVersion)
                .put(
                    "comparison_basis",
                    if (trustedVersion != null) "verified_installed_receipt" else "package_version_name",
                )
                .put("candidate_version", candidate.versionName)
                .toString(),
        ).apply()
        Journal.record(
            "info",
            "installation_build_preserved",
            "Num\u00e9ro Android maximal conserv\u00e9 pour ${candidate.packageName} : ${candidate.versionName} ; version pr\u00e9c\u00e9dente ${current.versionName}",
        )
        // The caller gets the rewritten copy instead of the input.
        return compatible
    }

    /**
     * Returns an empty object when no record exists or the stored text is not valid JSON.
     */
    fun detail(ctx: Context, id: String): JSONObject = runCatching {
        JSONObject(ctx.getSharedPreferences("installation-version-policy", Context.MODE_PRIVATE).getString("$id.apk", "{}")!!)
    }.getOrElse { JSONObject() }
}
