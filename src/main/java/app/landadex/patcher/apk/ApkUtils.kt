package app.landadex.patcher.apk

import com.android.apksig.ApkVerifier
import com.android.apksig.apk.ApkFormatException
import java.io.File
import java.security.cert.X509Certificate

object ApkUtils {
    /**
     * Verifies the signatures of [apk] as Android [sdkVersion] does.
     *
     * @return The certificates of its signers, or null when the APK is unsigned, malformed or its
     * signature does not verify.
     */
    fun verifiedSigningCertificates(apk: File, sdkVersion: Int): List<X509Certificate>? {
        val result = try {
            ApkVerifier.Builder(apk)
                .setMinCheckedPlatformVersion(sdkVersion)
                .setMaxCheckedPlatformVersion(sdkVersion)
                .build()
                .verify()
        } catch (_: ApkFormatException) {
            return null
        }
        return result.signerCertificates.takeIf { result.isVerified }
    }
}
