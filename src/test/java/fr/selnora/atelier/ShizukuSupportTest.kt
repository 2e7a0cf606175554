/*
 * Checks ShizukuSupport against a ShizukuService from the host package. It covers the status texts
 * as Shizuku is enabled, started, refused, allowed and replaced by a root service; the refusals of
 * install; and ShizukuInstallReceiver closing only the receipt that matches its token. Receipts
 * live under "pending" in the "shizuku" preferences that prefs reads. WorkManager's test set-up
 * runs in init, and idle drains the main looper so posted work runs before each assert.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import fr.selnora.host.ShizukuService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShizukuSupportTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * var because the first test replaces it with a root-uid service, and stop then stops
     * whichever service is current.
     */
    private var service = ShizukuService()
    private val prefs = ctx.getSharedPreferences("shizuku", Context.MODE_PRIVATE)

    /**
     * Runs once per test instance, before any test body can call something that schedules work.
     */
    init { WorkManagerTestInitHelper.initializeTestWorkManager(ctx) }

    @After fun stop() = service.stop(ctx)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun onlyTheAdbServiceIsReadyOnceAtelierIsAllowed() {
        // The first status shows Shizuku is off. Enabling it without a running service gives the
        // "absent or stopped" text.
        assertEquals("Désactivé · installateur Android habituel", ShizukuSupport.status(ctx))
        ShizukuSupport.enable(ctx, true)
        assertEquals("Shizuku absent ou arrêté · démarrage nécessaire dans Shizuku", ShizukuSupport.status(ctx))
        service.start(ctx)
        idle()
        // With allow false the request is refused: the status asks for permission in Shizuku, and
        // ready stays false.
        service.allow = false
        ShizukuSupport.requestPermission(ctx)
        idle()
        assertEquals("Autorisation d’Atelier à accorder dans Shizuku", ShizukuSupport.status(ctx))
        assertFalse(ShizukuSupport.ready(ctx))
        service.allow = true
        // The revision is read before the allowed request, so the check after it shows that the
        // grant raised revision.value.
        val revision = ShizukuSupport.revision.value
        ShizukuSupport.requestPermission(ctx)
        idle()
        assertTrue(ShizukuSupport.ready(ctx))
        assertTrue(ShizukuSupport.revision.value > revision)
        assertEquals("Disponible · service ADB autorisé pour Atelier", ShizukuSupport.status(ctx))
        ShizukuSupport.setAutoEnabled(ctx, true)
        ShizukuSupport.enable(ctx, false)
        // Disabling Shizuku clears auto-install as well, and ready becomes false even though the
        // service still allows it.
        assertFalse(ShizukuSupport.autoEnabled(ctx) || ShizukuSupport.ready(ctx))
        ShizukuSupport.enable(ctx, true)
        service.stop(ctx)
        // The service is restarted with uid 0. The status reports a root service, and
        // requestPermission throws instead of asking.
        service = ShizukuService(uid = 0).start(ctx)
        idle()
        assertEquals("Service root détecté · Atelier utilise uniquement le mode ADB", ShizukuSupport.status(ctx))
        // runCatching keeps the thrown message. If nothing were thrown, the result would be null
        // and the assert would fail.
        assertEquals("Démarrez Shizuku en mode ADB", runCatching { ShizukuSupport.requestPermission(ctx) }.exceptionOrNull()?.message)
    }

    @Test
    fun installRefusesAChangedApkOrABadPackageAndDropsItsReceipt() {
        ShizukuSupport.enable(ctx, true)
        service.start(ctx)
        ShizukuSupport.requestPermission(ctx)
        val apk = testApk(ctx.cacheDir, "com.example.app", 2)
        // install is a suspend call run with runBlocking. The helper returns the failure message,
        // or null if the install succeeded.
        fun install(pkg: String, hash: String) = runCatching { runBlocking { ShizukuSupport.install(ctx, apk, pkg, hash, "ref") } }.exceptionOrNull()?.message
        // A hash of 64 zeros does not match the file, so the apk is refused as changed or missing
        // before anything else.
        assertEquals("APK modifié ou absent", install("com.example.app", "0".repeat(64)))
        // Robolectric's package parser reads no signed archive, so the installer is followed up to its own first check.
        assertEquals("Package invalide", install("com", sha(apk)))
        // Neither refusal leaves a receipt stored.
        assertNull(prefs.getString("pending", null))
    }

    @Test
    fun theResultBroadcastClosesItsReceiptOnly() {
        // The receipt holds token t1, the package, a hash, the reference, the background flag and
        // a time.
        val receipt = JSONObject().put("token", "t1").put("package", "com.example.app").put("sha256", "a".repeat(64))
            .put("reference", "ref").put("background", false).put("time", System.currentTimeMillis())
        // commit writes synchronously, so the receiver can read the receipt as soon as the
        // broadcast arrives.
        prefs.edit().putString("pending", receipt.toString()).commit()
        // An explicit intent to ShizukuInstallReceiver carrying a token, STATUS_FAILURE and a
        // status message as the installer would send it.
        fun send(token: String) = ctx.sendBroadcast(Intent(ctx, ShizukuInstallReceiver::class.java).putExtra("token", token)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures differ"))
        // A broadcast with a token that matches no receipt is given time to run and must leave no
        // result.
        send("other")
        idle()
        Thread.sleep(300)
        assertNull(ShizukuSupport.lastResult(ctx))
        send("t1")
        // The matching broadcast is polled for up to five seconds, idling the main looper between
        // checks.
        val deadline = System.currentTimeMillis() + 5_000
        while (ShizukuSupport.lastResult(ctx) == null && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        // STATUS_FAILURE is 1. The message shows that code and keeps only the text before the
        // colon of the status message.
        assertEquals("Installation refusée par Android (code 1) · INSTALL_FAILED_UPDATE_INCOMPATIBLE", ShizukuSupport.lastResult(ctx)?.getString("message"))
        // The matched receipt is removed once its result is recorded.
        assertNull(prefs.getString("pending", null))
    }
}
