package fr.selnora.atelier

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fr.selnora.host.AtelierServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ClientUpdatesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = AtelierServer().start()
    private val prefs = ctx.getSharedPreferences("client-updates", Context.MODE_PRIVATE)

    init {
        Relay(ctx).join(server.pairingCode, server.url)
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).longVersionCode = 41
    }

    @After fun stop() = server.stop()

    private fun alerts() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") }

    @Test
    fun anAnnouncedUpdateIsCheckedDownloadedAndVerifiedAndAChangedOrForeignApkRefused() {
        val apk = testApk(ctx.cacheDir, "fr.selnora.atelierpatch", 42)
        server.announce("controller", 42, "1.42", apk.readBytes())
        server.announce("engine", 7, "0.7", apk.readBytes())
        assertEquals(42, ClientUpdates.check(ctx).getJSONObject("components").getJSONObject("controller").getLong("version_code"))
        assertEquals(listOf("Mise à jour d’Atelier Patch disponible"), alerts())
        var last = 0L to 0L
        val file = ClientUpdates.download(ctx, "controller") { done, total -> last = done to total }
        assertEquals(apk.length() to apk.length(), last)
        assertEquals(file, ClientUpdates.file(ctx, "controller"))
        file.appendBytes(byteArrayOf(0))
        val changed = runCatching { ClientUpdates.verify(ctx, "controller", ClientUpdates.module(ctx, "controller")!!, file) }.exceptionOrNull()
        assertEquals("Empreinte incorrecte : mise à jour refusée", changed?.message)
        assertEquals("APK de mise à jour inattendu", runCatching { ClientUpdates.download(ctx, "engine") }.exceptionOrNull()?.message)
    }

    @Test
    fun alertsFollowTheSwitchAndComeOncePerBuild() {
        prefs.edit().putBoolean("notifications", false).apply()
        server.announce("controller", 42, "1.42", ByteArray(8))
        ClientUpdates.check(ctx)
        assertTrue(alerts().isEmpty())
        prefs.edit().putBoolean("notifications", true).apply()
        // A sync body carries no announcement: the cached one stays and is alerted once.
        repeat(2) { ClientUpdates.receive(ctx, JSONObject().put("jobs", 0)) }
        assertEquals(1, alerts().size)
    }

    @Test
    fun anInstallWaitsForTheRunningPreparationThenOpensTheUpdateActivity() {
        server.announce("controller", 42, "1.42", testApk(ctx.cacheDir, "fr.selnora.atelierpatch", 42).readBytes())
        ClientUpdates.download(ctx, "controller")
        runBlocking { PreparationRunner.preparationLock.lock() }
        assertFalse(ClientUpdates.launchInstaller(ctx, "controller"))
        assertNull(shadowOf(ctx as android.app.Application).nextStartedActivity)
        ClientUpdates.receive(ctx, JSONObject())
        assertFalse("Installation d’Atelier Patch prête" in alerts())
        PreparationRunner.preparationLock.unlock()
        ClientUpdates.receive(ctx, JSONObject())
        assertTrue("Installation d’Atelier Patch prête" in alerts())
        assertNull(prefs.getString("pending_install", null))
        assertTrue(ClientUpdates.launchInstaller(ctx, "controller"))
        val started = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(ClientUpdateActivity::class.java.name to "controller", started.component!!.className to started.getStringExtra("component"))
    }

    @Test
    fun theUpdateActivityOpensTheAndroidInstallerOnTheVerifiedApk() {
        server.announce("engine", 7, "0.7", testApk(ctx.cacheDir, "fr.selnora.atelierpatch.engine", 7).readBytes())
        val file = ClientUpdates.download(ctx, "engine")
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val activity = Robolectric.buildActivity(ClientUpdateActivity::class.java, Intent(ctx, ClientUpdateActivity::class.java).putExtra("component", "engine")).create().get()
        assertTrue(prefs.getBoolean("installing", false))
        var started: Intent? = null
        val deadline = System.currentTimeMillis() + 20_000
        while (started == null && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); started = shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started!!.action)
        assertEquals("content://fr.selnora.atelierpatch.files/client-updates/engine/${file.name}", started.data.toString())
    }
}
