/*
 * Reads an installed package together with its signing certificates and checks whether any of
 * those certificates hashes, through sha, to an expected string. sameSigner depends on installed,
 * which returns null whenever getPackageInfo throws, for example when the package is absent.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

object InstallationConflict {
    fun installed(ctx: Context, pkg: String): PackageInfo? = runCatching {
        // The flag depends on the API level: GET_SIGNING_CERTIFICATES from P onward and
        // GET_SIGNATURES below it, matching the field that sameSigner reads later.
        ctx.packageManager.getPackageInfo(
            pkg,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            },
        )
    }.getOrNull()

    fun sameSigner(ctx: Context, pkg: String, expected: String): Boolean {
        // A package that is not installed cannot conflict.
        val info = installed(ctx, pkg) ?: return true
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // If signingInfo is missing, orEmpty gives an empty list, so the method returns false.
            info.signingInfo?.signingCertificateHistory.orEmpty().toList()
        } else {
            @Suppress("DEPRECATION")
            info.signatures.orEmpty().toList()
        }
        // A blank expected value always gives false. Otherwise one matching certificate is enough.
        return expected.isNotBlank() && signers.any { sha(it.toByteArray()) == expected }
    }
}
