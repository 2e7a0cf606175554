/*
 * Signs a patched APK with the key pair from Vault, rejects results that could not be installed
 * alongside existing apps, and returns the final package name. The checks run in this order:
 * permission owners in the unsigned APK, signing, signature verification, provider authorities,
 * native ABIs, minimum SDK, and finally a downgrade check against an installed copy with the same
 * signer.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import app.landadex.patcher.apk.ApkSigner
import app.landadex.patcher.apk.ApkUtils
import java.io.File
import java.util.zip.ZipFile

fun signAndCheck(ctx: Context, unsigned: File, output: File): String {
    val signer = Vault(ctx).pair()
    val pm = ctx.packageManager
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    val analyzed = pm.getPackageArchiveInfo(unsigned.absolutePath, PackageManager.GET_PERMISSIONS)
        ?: error("APK non signé illisible")
    // Permissions not defined on the device are skipped. A permission defined by another package
    // is accepted only if sameSigner matches the patch certificate's hash.
    for (permission in analyzed.permissions.orEmpty()) {
        val owner = try {
            pm.getPermissionInfo(permission.name, 0).packageName
        } catch (_: PackageManager.NameNotFoundException) {
            continue
        }
        if (owner != analyzed.packageName &&
            !InstallationConflict.sameSigner(ctx, owner, sha(signer.certificate.encoded)))
            error("Conflit de permission Android avec $owner (${permission.name}). Le clone doit déclarer ses propres permissions.")
    }
    val installed = try {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(analyzed.packageName, flags)
    } catch (_: PackageManager.NameNotFoundException) { null }
    // True only when an installed package of this name lists the patch certificate in its signing
    // history (or in its signatures before API 28). Otherwise adapt receives null as the previous
    // package.
    val samePackageSigner = installed?.let { previous ->
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            previous.signingInfo?.signingCertificateHistory?.toList().orEmpty()
        else @Suppress("DEPRECATION") previous.signatures?.toList().orEmpty()
        signers.any { sha(it.toByteArray()) == sha(signer.certificate.encoded) }
    } == true
    val compatiblePrevious = installed.takeIf { samePackageSigner }
    var signingInput = InstallationVersionPolicy.adapt(ctx, unsigned, output, analyzed, compatiblePrevious)
    try {
    ApkSigner.newApkSigner("Atelier Patch", signer).signApk(signingInput, output, Build.VERSION.SDK_INT)
    } finally {
        // adapt may return a separate file; that file is deleted after signing, while the caller's
        // unsigned input is kept.
        if (signingInput != unsigned) signingInput.delete()
    }

    if (ApkUtils.verifiedSigningCertificates(output, Build.VERSION.SDK_INT).isNullOrEmpty())
        error("La signature finale est invalide")

    val info = pm.getPackageArchiveInfo(output.absolutePath,
        flags or PackageManager.GET_PROVIDERS)
        ?: error("APK final illisible")

    for (provider in info.providers.orEmpty()) {
        // One authority attribute can hold several names separated by ';'. Any name that already
        // resolves to another package blocks the result.
        for (authority in provider.authority.orEmpty().split(";").filter { it.isNotBlank() }) {
            val current = pm.resolveContentProvider(authority, 0)
            if (current != null && current.packageName != info.packageName)
                error("Conflit de fournisseur Android avec ${current.packageName}. Les patchs choisis ne permettent pas une installation séparée. Modifiez la sélection ; aucune application n’a été désinstallée.")
        }
    }
    // The ABI is the second path segment, so lib/arm64-v8a/libx.so gives arm64-v8a. An APK with no
    // native libraries passes this check.
    val bundledAbis = ZipFile(output).use { archive ->
        archive.entries().asSequence()
            .filter { it.name.startsWith("lib/") && it.name.endsWith(".so") }
            .map { it.name.split("/")[1] }
            .toSet()
    }
    if (bundledAbis.isNotEmpty() && bundledAbis.none { it in Build.SUPPORTED_ABIS })
        error("Bibliothèques natives incompatibles avec ce téléphone")

    // Falls back to 26 if applicationInfo is missing.
    val requiredSdk = info.applicationInfo?.minSdkVersion ?: 26
    if (requiredSdk > Build.VERSION.SDK_INT) error("Android requis par l’APK incompatible")

    val existing = try {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(info.packageName, flags)
    } catch (_: PackageManager.NameNotFoundException) { null }
    // Only a same-signer installed copy triggers this check. For example, installed version 120
    // against candidate 118 throws OlderCandidate carrying both codes and both names.
    if (existing != null &&
        InstallationConflict.sameSigner(ctx, info.packageName, sha(signer.certificate.encoded)) &&
        PackageInfoCompat.getLongVersionCode(info) < PackageInfoCompat.getLongVersionCode(existing))
        throw OlderCandidate(info.packageName,
            PackageInfoCompat.getLongVersionCode(existing),
            PackageInfoCompat.getLongVersionCode(info),
            existing.versionName.orEmpty(), info.versionName.orEmpty())

    return info.packageName
}
