package app.landadex.patcher.apk

import com.android.apksig.ApkVerifier
import java.io.File
import java.security.cert.X509Certificate

object ApkUtils {
    /** The signer certificates of [apk] as a device on [sdk] would verify them, or null if it does not verify. */
    fun verifiedSigningCertificates(apk: File, sdk: Int): List<X509Certificate>? = runCatching {
        ApkVerifier.Builder(apk).setMinCheckedPlatformVersion(sdk).setMaxCheckedPlatformVersion(sdk).build().verify()
    }.getOrNull()?.takeIf { it.isVerified }?.signerCertificates
}
