/*
 * Installs one APK through the system package installer service reached over Shizuku binders, and
 * reports an installed package's version and signing digests as JSON. Private helpers call hidden
 * framework interfaces by reflection, with HiddenApiBypass from Android 9 on and plain reflection
 * before, and wrap every service binder so its calls go through Shizuku. install checks the file,
 * package, signer and version, then creates a session, streams the APK while hashing it, re-checks
 * conditions and commits. A failure before commit abandons the session.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.IInterface
import android.os.Process
import android.os.SystemClock
import app.landadex.patcher.apk.ApkUtils
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.lsposed.hiddenapibypass.HiddenApiBypass
import rikka.shizuku.ShizukuBinderWrapper
import rikka.shizuku.SystemServiceHelper

object ShizukuPackageInstaller {

    /**
     * Before Android 9 the method is chosen only by name and argument count, so overloads that
     * share both cannot be told apart.
     */
    private fun frameworkInvoke(type: String, receiver: Any?, name: String, vararg args: Any?): Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            HiddenApiBypass.invoke(Class.forName(type), receiver, name, *args)
        } else {
            val clazz = Class.forName(type)
            val method = clazz.methods.first { it.name == name && it.parameterTypes.size == args.size }
            method.invoke(receiver, *args)
        }

    /**
     * Resolves the Stub class of the named AIDL interface and calls its static asInterface on a
     * ShizukuBinderWrapper, so the returned proxy issues its calls through Shizuku.
     */
    private fun proxy(type: String, binder: IBinder): IInterface =
        frameworkInvoke(
            "$type\$Stub",
            null,
            "asInterface",
            ShizukuBinderWrapper(binder),
        ) as IInterface

    private fun pm(): IInterface =
        proxy(
            "android.content.pm.IPackageManager",
            checkNotNull(SystemServiceHelper.getSystemService("package")) { "Service PackageManager absent" },
        )

    /**
     * The raw installer comes back from a proxied call, but its binder is wrapped again so that
     * installer calls also go through Shizuku.
     */
    private fun installer(): IInterface {
        val raw = frameworkInvoke("android.content.pm.IPackageManager", pm(), "getPackageInstaller") as IInterface
        return proxy("android.content.pm.IPackageInstaller", raw.asBinder())
    }

    private fun validatePackage(pkg: String) {
        // Needs a letter first and at least one dot, so "a.b" passes while "com" and "1a.b" fail.
        require(pkg.length in 3..220 && Regex("""[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z0-9_]+)+""").matches(pkg)) {
            "Package invalide"
        }
    }

    fun inspect(pkg: String): JSONObject {
        validatePackage(pkg)
        val certificateFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        // Dividing the uid by 100000 gives the Android user id. The flags go as a Long from
        // Android 13 and as an Int before, matching the hidden method's parameter type on each
        // side.
        val info = frameworkInvoke(
            "android.content.pm.IPackageManager",
            pm(),
            "getPackageInfo",
            pkg,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) certificateFlag.toLong() else certificateFlag,
            Process.myUid() / 100000,
        ) as? PackageInfo ?: return JSONObject().put("package", pkg).put("installed", false)
        // From Android 9 the whole signing history is reported, so a rotated key yields several
        // digests.
        val certificates = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.signingCertificateHistory?.toList().orEmpty()
        } else {
            @Suppress("DEPRECATION") info.signatures?.toList().orEmpty()
        }
        return JSONObject().put("package", pkg).put("installed", true)
            .put("version", info.versionName)
            .put("version_code", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong())
            .put("split_count", info.applicationInfo?.splitSourceDirs?.size ?: 0)
            .put("updated_at", info.lastUpdateTime)
            .put("certificate_sha256", JSONArray(certificates.map { sha(it.toByteArray()) }))
    }

    fun install(
        ctx: Context,
        apk: File,
        pkg: String,
        expected: String,
        result: IntentSender,
        background: Boolean,
        onCommitted: () -> Unit,
        progress: (Long, Long) -> Unit,
    ) {
        validatePackage(pkg)
        if (!ShizukuSupport.ready(ctx)) error("Autorisation Shizuku absente")
        // The size cap is 1_610_612_736 bytes, exactly 1.5 GiB, and an empty file is refused.
        require(apk.length() in 1L..1_610_612_736L && sha(apk) == expected) { "APK modifié ou incomplet" }
        val signatureFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val archive = ctx.packageManager.getPackageArchiveInfo(apk.path, signatureFlag)
            ?: error("APK illisible")
        // A missing applicationInfo counts as minSdkVersion 26, so the package name check alone
        // decides then.
        check(archive.packageName == pkg && (archive.applicationInfo?.minSdkVersion ?: 26) <= Build.VERSION.SDK_INT) {
            "Package ou Android incompatible"
        }
        val certificates = ApkUtils.verifiedSigningCertificates(apk, Build.VERSION.SDK_INT).orEmpty()
        check(certificates.isNotEmpty()) { "Signature APK invalide" }
        // Passes only if InstallationConflict.sameSigner accepts the digest of at least one
        // verified certificate.
        check(certificates.any { InstallationConflict.sameSigner(ctx, pkg, sha(it.encoded)) }) {
            "Clé différente : choisissez une réinstallation ou un clone"
        }
        val current = InstallationConflict.installed(ctx, pkg)
        // A background install is only an update: it needs an existing install and
        // ShizukuAutoInstall permission.
        if (background) check(current != null && ShizukuAutoInstall.allowed(ctx)) { "Installation automatique suspendue" }
        fun installCode(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        // An equal version code passes, so reinstalling the same build is allowed, while a lower
        // one is refused.
        check(current == null || installCode(archive) >= installCode(current)) { "Déclassement refusé" }

        val installer = installer()
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(pkg)
        params.setSize(apk.length())
        // From Android 12 the session asks for no user confirmation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val installFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            HiddenApiBypass.getInstanceFields(PackageInstaller.SessionParams::class.java).first { it.name == "installFlags" }
        } else {
            PackageInstaller.SessionParams::class.java.getDeclaredField("installFlags")
        }
        installFlags.isAccessible = true
        // Sets bit 0x2 in the hidden installFlags field while keeping the bits already set.
        installFlags.setInt(params, installFlags.getInt(params) or 0x2)
        // From Android 11 createSession takes an extra argument, passed here as null. The session
        // names com.android.shell as the installer package.
        val sessionId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            frameworkInvoke("android.content.pm.IPackageInstaller", installer, "createSession", params, "com.android.shell", null, Process.myUid() / 100000) as Int
        } else {
            frameworkInvoke("android.content.pm.IPackageInstaller", installer, "createSession", params, "com.android.shell", Process.myUid() / 100000) as Int
        }
        var committed = false
        try {
            val rawSession = frameworkInvoke(
                "android.content.pm.IPackageInstaller",
                installer,
                "openSession",
                sessionId,
            ) as IInterface
            val session = proxy("android.content.pm.IPackageInstallerSession", rawSession.asBinder())
            // The Session constructor that wraps an IPackageInstallerSession is hidden, so from
            // Android 9 it is reached through HiddenApiBypass.
            val installSession = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) PackageInstaller.Session::class.java.constructors
                .first { it.parameterTypes.size == 1 }.newInstance(session) as PackageInstaller.Session else HiddenApiBypass.newInstance(PackageInstaller.Session::class.java, session) as PackageInstaller.Session
            installSession.use {
                val digest = MessageDigest.getInstance("SHA-256")
                val total = apk.length()
                var copied = 0L
                var shown = 0L
                FileInputStream(apk).use { input ->
                    installSession.openWrite("base.apk", 0, total).use { output ->
                        val bytes = ByteArray(128 * 1024)
                        while (true) {
                            val read = input.read(bytes)
                            if (read < 0) break
                            copied += read
                            // A running total above the starting length means the file grew during
                            // the copy. A lost Shizuku grant also stops the copy before more bytes
                            // are written.
                            if (copied > total || !ShizukuSupport.ready(ctx)) error("Fichier modifié ou autorisation révoquée")
                            digest.update(bytes, 0, read)
                            output.write(bytes, 0, read)
                            // Progress is reported at most once every 150 ms. Because shown starts
                            // at zero, the first chunk reports right away.
                            if (SystemClock.elapsedRealtime() - shown > 150) {
                                progress(copied, total)
                                shown = SystemClock.elapsedRealtime()
                            }
                        }
                        installSession.fsync(output)
                    }
                }
                // The copied bytes are hashed again, which catches a file swapped between the
                // first hash and the copy; expected must be lowercase hex to match.
                check(copied == total && digest.digest().joinToString("") { "%02x".format(it) } == expected) { "APK modifié pendant sa copie" }
                if (background) {
                    check(ShizukuAutoInstall.allowed(ctx) && ShizukuSupport.ready(ctx)) { "Installation automatique suspendue" }
                    // The install must still carry the lastUpdateTime and version code read
                    // earlier, so a background commit never replaces an app that changed during
                    // the copy.
                    check(
                        InstallationConflict.installed(ctx, pkg)?.let {
                            current != null &&
                                it.lastUpdateTime == current.lastUpdateTime &&
                                installCode(it) == installCode(current)
                        } == true,
                    ) { "L’application installée a changé" }
                }
                onCommitted()
                // The flag is set before commit, so a commit that throws is not abandoned
                // afterwards; onCommitted runs first and can still stop the commit by throwing.
                committed = true
                installSession.commit(result)
                // Reports completion once the session is handed to the system; the final outcome
                // arrives through the result IntentSender.
                progress(total, total)
            }
        } catch (e: Throwable) {
            // A session that never reached commit is dropped so it does not linger
            if (!committed) runCatching {
                // Errors from abandoning are swallowed so the original exception is the one
                // rethrown.
                frameworkInvoke("android.content.pm.IPackageInstaller", installer, "abandonSession", sessionId)
            }
            throw e
        }
    }
}
