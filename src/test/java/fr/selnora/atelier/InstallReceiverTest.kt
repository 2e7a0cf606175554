package fr.selnora.atelier

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InstallReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pkg = "com.reddit.frontpage"
    private val id = "e".repeat(32)

    /**
     * Sends [action] as the system does, then waits for the receiver's work: until [done], or one
     * second when nothing should change. Robolectric joins the manifest's two filters into one
     * without the "package" scheme, so the intent goes without its package: data (read by nothing).
     */
    private fun broadcast(action: String, replacing: Boolean = false, done: (() -> Boolean)? = null) {
        app.sendBroadcast(Intent(action).putExtra(Intent.EXTRA_REPLACING, replacing))
        val end = System.currentTimeMillis() + if (done == null) 1_000 else 10_000
        while (System.currentTimeMillis() < end && done?.invoke() != true) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun record() = ReadyUpdates.detail(app, id)?.let { it.optBoolean("installed") to it.optBoolean("reinstall_required") }

    @Test
    fun packageChangesReconcileTheReadyApks() {
        val bytes = testApk(pkg, 2520000, "2025.20.0")
        val ready = File(app.filesDir, "ready").apply { mkdirs() }
        File(ready, "$id.apk").writeBytes(bytes)
        File(ready, "$id.json").writeText(JSONObject().put("job", id).put("package", pkg).put("version", "2025.20.0").toString())
        // The ready APK is installed: Android replaces the package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            lastUpdateTime = 5_000
            applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = File(app.cacheDir, "base.apk").apply { writeBytes(bytes) }.path }
        })
        broadcast(Intent.ACTION_PACKAGE_REPLACED) { record()?.first == true }
        assertEquals(true to false, record())
        // Removed as part of an update: nothing changes.
        shadowOf(app.packageManager).deletePackage(pkg)
        broadcast(Intent.ACTION_PACKAGE_REMOVED, replacing = true)
        assertEquals(true to false, record())
        // Removed for good: the ready APK may be installed again.
        broadcast(Intent.ACTION_PACKAGE_REMOVED) { record()?.second == true }
        assertEquals(false to true, record())
    }
}
