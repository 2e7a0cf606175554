package fr.selnora.atelier

import app.landadex.patcher.apk.ApkSigner
import java.io.File
import java.util.Date

/** Signing keys for the test APKs. */
val testKey by lazy { ApkSigner.newPrivateKeyCertificatePair("Atelier test", Date(System.currentTimeMillis() + 86_400_000L * 365)) }
val otherKey by lazy { ApkSigner.newPrivateKeyCertificatePair("Autre éditeur", Date(System.currentTimeMillis() + 86_400_000L * 365)) }

/** A signed APK of [pkg] at [code], packed by aapt as the build does. */
fun testApk(dir: File, pkg: String, code: Long, key: ApkSigner.PrivateKeyCertificatePair = testKey): File {
    val work = File(dir, "apk-$pkg-$code").apply { mkdirs() }
    val manifest = File(work, "AndroidManifest.xml").apply {
        writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" android:versionCode="$code" android:versionName="1.$code"><application/></manifest>""")
    }
    val unsigned = File(work, "unsigned.apk")
    val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path)
        .redirectErrorStream(true).start()
    check(aapt.waitFor() == 0) { aapt.inputStream.bufferedReader().readText() }
    return File(work, "signed.apk").also { ApkSigner.newApkSigner("test", key).signApk(unsigned, it, 26) }
}
