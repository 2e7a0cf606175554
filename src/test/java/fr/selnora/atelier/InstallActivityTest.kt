/*
 * Drives InstallActivity under Robolectric with a prepared APK in files/ready. Each APK is paired
 * with a JSON record that names its job, package, SHA-256 and signing certificate. The activity
 * checks the APK against that record and starts the system installer through a FileProvider link;
 * each mismatch ends the activity with a toast. When the installed app has another signing key, a
 * chain of dialogs leads to an uninstall request. PhoneApkDataSource is loaded as a shadow in
 * every test.
 */
package fr.selnora.atelier

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import app.landadex.patcher.apk.ApkSigner
import fr.selnora.host.PhoneApkDataSource
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [PhoneApkDataSource::class])
class InstallActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pkg = "com.example.notes"
    /**
     * A 32-character job id that names both ready files and the install extra.
     */
    private val id = "d".repeat(32)

    /** A ready APK of [apkPackage] signed with the vault's key (or altered after), recorded for [pkg]. */
    private fun ready(apkPackage: String = pkg, altered: Boolean = false, edit: (JSONObject) -> Unit = {}) {
        // A key is generated only when the vault has none; the certificate written below comes
        // from that same key.
        if (!Vault(app).hasKey()) Vault(app).generate()
        // Lets the app request package installs in the shadow package manager.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val folder = File(app.filesDir, "ready").apply { mkdirs() }
        // testApk builds the APK with the given package and 20 and 2.0 as its versions; it is
        // signed into the ready folder on the next lines.
        val unsigned = File(app.cacheDir, "unsigned.apk").apply { writeBytes(testApk(apkPackage, 20, "2.0")) }
        val apk = File(folder, "$id.apk")
        ApkSigner.newApkSigner("Atelier Patch", Vault(app).pair()).signApk(unsigned, apk, 35)
        if (altered) apk.writeBytes(apk.readBytes().also { bytes ->
            // One byte of an asset's data changes after signing.
            val header = String(bytes, Charsets.ISO_8859_1).indexOf("assets/data.bin") - 30
            // The data follows the 30-byte header, the name and the extra field, whose lengths are
            // little-endian shorts at offsets 26 and 28. Only the low byte of each is read, so
            // this holds while both lengths are under 256.
            val data = header + 30 + (bytes[header + 26].toInt() and 0xff) + (bytes[header + 28].toInt() and 0xff)
            // The record's hash is taken after this change, so the hash check passes and only the
            // signature check fails.
            bytes[data] = (bytes[data] + 1).toByte()
        })
        File(folder, "$id.json").writeText(JSONObject().put("job", id).put("package", pkg).put("apk_sha256", sha(apk))
            .put("certificate", Vault(app).certificate()).also(edit).toString())
    }

    /**
     * Opens the activity with the job id as its install extra and waits until the condition holds,
     * at most ten seconds; by default it waits until the activity finishes.
     */
    private fun open(until: (InstallActivity) -> Boolean = { it.isFinishing }): InstallActivity {
        val activity = Robolectric.buildActivity(InstallActivity::class.java, Intent(app, InstallActivity::class.java).putExtra("install", id)).setup().get()
        settle { until(activity) }
        return activity
    }

    private fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Idling runs work posted to the main thread, and the sleep lets background threads move
        // on.
        while (!done() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    @Test fun verifiedApkIsHandedToTheSystemInstaller() {
        ready()
        // FileProvider keeps an authority's roots for the whole process, and each test has its own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Waits until the activity starts another activity for a result, then takes that request.
        val started = shadowOf(open { shadowOf(it).peekNextStartedActivityForResult() != null }).nextStartedActivityForResult
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.action)
        assertEquals(1, started.requestCode)
        // The APK is shared through the app's FileProvider authority under the ready path.
        assertEquals("content://fr.selnora.atelierpatch.files/ready/$id.apk", started.intent.data.toString())
        assertTrue(started.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun apkThatNoLongerMatchesItsPreparationIsRefused() {
        // The recorded hash is replaced so that it differs from the APK's hash.
        ready { it.put("apk_sha256", "0".repeat(64)) }
        assertTrue(open().isFinishing)
        assertEquals("L’intégrité de cet APK ne correspond plus à sa préparation. Récupérez-le à nouveau.", ShadowToast.getTextOfLatestToast())
        // Each ready call writes over the same two files, so the next open checks the new pair.
        ready(apkPackage = "com.example.other")
        assertTrue(open().isFinishing)
        assertEquals("Le package de cet APK ne correspond pas à sa préparation.", ShadowToast.getTextOfLatestToast())
        ready(altered = true)
        assertTrue(open().isFinishing)
        assertEquals("La signature de l’APK préparé est invalide.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun appSignedWithAnotherKeyIsOfferedTheCodesChoices() {
        ready()
        val other = Signature("0a0b0c0d")
        // The installed app is signed with another key, so the activity shows the key-conflict
        // dialog.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(other)) }
        })
        val activity = open { ShadowAlertDialog.getLatestAlertDialog() != null }
        val conflict = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Clé de signature différente", shadowOf(conflict).title)
        // The positive button leads to a list of two choices; the second one is uninstall then
        // install.
        conflict.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("Importer la clé existante", "Désinstaller puis installer l’APK patché"), choices.items.map { it.toString() })
        choices.clickOnItem(1)
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming starts the system uninstall of the package with request code 3, while the
        // install request used code 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, started.intent.action)
        assertEquals("package:$pkg", started.intent.data.toString())
        assertEquals(3, started.requestCode)
    }
}
