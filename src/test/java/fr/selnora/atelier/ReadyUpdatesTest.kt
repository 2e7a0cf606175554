/*
 * Tests ReadyUpdates on files written directly into filesDir/ready. keep() writes an APK and its
 * JSON record, with the APK's hash and a prepared_at stamp. One test checks that a later APK for
 * the same package replaces the older one, and that discard removes the file and the notification
 * but keeps both records. The other installs the package on the shadow PackageManager and
 * reconciles twice: once while it is installed, once after it is removed.
 */
package fr.selnora.atelier

import android.app.Application
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReadyUpdatesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pkg = "com.example.notes"
    private val ready = File(app.filesDir, "ready").apply { mkdirs() }
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * The record's apk_sha256 is computed from the file just written, so changing the bytes after
     * this call makes the record disagree with the APK.
     */
    private fun keep(id: String, bytes: ByteArray, preparedAt: Long) = File(ready, "$id.apk").also { apk ->
        apk.writeBytes(bytes)
        File(ready, "$id.json").writeText(JSONObject().put("job", id).put("package", pkg).put("version", "2.0")
            .put("apk_sha256", sha(apk)).put("prepared_at", preparedAt).toString())
    }

    @Test fun newerReadyApkReplacesTheOlderAndCanBeDiscarded() {
        val old = "a".repeat(32)
        val new = "b".repeat(32)
        keep(old, testApk(pkg, 19, "1.9"), 1_000)
        // Same package, prepared later: 2_000 against 1_000 for the old one.
        keep(new, testApk(pkg, 20, "2.0"), 2_000)
        ReadyUpdates.notify(app, new)
        assertNotNull(notes.getNotification(new.hashCode()))
        assertEquals(listOf(new), ReadyUpdates.availableFiles(app).map { it.nameWithoutExtension })
        // Asking for the old id resolves to the new one, and by this point the old APK file has
        // been deleted.
        assertEquals(new, ReadyUpdates.resolveId(app, old))
        assertFalse(File(ready, "$old.apk").exists())
        ReadyUpdates.discard(app, new)
        assertFalse(ReadyUpdates.canInstall(app, new))
        assertNull(notes.getNotification(new.hashCode()))
        // Both records survive with _apk_present false: the old one lost its APK to the
        // replacement, the new one to the discard.
        assertEquals(setOf(old to false, new to false), ReadyUpdates.records(app).map { it.getString("job") to it.getBoolean("_apk_present") }.toSet())
    }

    @Test fun reconcileFollowsTheInstalledApp() {
        val id = "c".repeat(32)
        val bytes = testApk(pkg, 20, "2.0")
        keep(id, bytes, 1_000)
        val installed = PackageInfo().apply {
            packageName = pkg
            lastUpdateTime = 5_000
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                // The installed base.apk holds the very bytes that were kept, so its hash equals
                // the record's apk_sha256.
                sourceDir = File(app.cacheDir, "base.apk").apply { writeBytes(bytes) }.path
            }
        }
        shadowOf(app.packageManager).installPackage(installed)
        ReadyUpdates.reconcile(app)
        assertTrue(ReadyUpdates.detail(app, id)!!.getBoolean("installed"))
        assertFalse(File(ready, "$id.apk").exists())
        assertEquals("2.0", ReadyUpdates.trustedInstalledSourceVersion(app, installed))
        shadowOf(app.packageManager).deletePackage(pkg)
        // After the package is deleted, a second reconcile sets installed back to false and flags
        // reinstall_required.
        ReadyUpdates.reconcile(app)
        val record = ReadyUpdates.detail(app, id)!!
        assertFalse(record.getBoolean("installed"))
        assertTrue(record.getBoolean("reinstall_required"))
    }
}
