package fr.selnora.atelier

import android.app.Activity
import android.app.TimePickerDialog
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.work.WorkInfo
import androidx.work.WorkManager
import fr.selnora.host.AtelierPhone
import fr.selnora.host.GitHubHost
import fr.selnora.host.ShizukuService
import java.io.File
import java.security.KeyStore
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", application = android.app.Application::class)
class SettingsTest {
    private val phone = AtelierPhone()
    private val app get() = phone.app

    @After fun close() = phone.close()

    /** Pairs the phone with the server's stand-in, then opens the app and the agent's session. */
    private fun open(route: String): AtelierPhone {
        Relay(phone.app).join(phone.server.pairingCode, phone.server.url)
        phone.start()
        phone.op("session.open")
        assertTrue(phone.navigate(route).getBoolean("ok"))
        return phone
    }

    private fun ok(reply: org.json.JSONObject) = assertTrue(reply.toString(), reply.getBoolean("ok"))

    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    /** Answers the document picker that the screen opened, as the user choosing [uri]. */
    private fun pick(uri: Uri) {
        val activity = phone.activity
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        phone.settle(400)
    }

    @Test
    fun theDirectoryOpensEachDestinationThroughItsSearch() {
        open("settings")
        for (destination in settingsDestinations) {
            ok(phone.act("settings.search", "text", destination.title))
            ok(phone.act("settings.open.${destination.id}"))
            assertEquals("settings/${destination.id}", phone.state().getString("route"))
            ok(phone.act("settings.directory"))
            assertEquals("settings", phone.state().getString("route"))
        }
        // Accents and case are ignored, every word must match, and no match offers the whole list again.
        ok(phone.act("settings.search", "text", "CLÉ  alias"))
        assertEquals(true, phone.control("settings.open.signing")?.getBoolean("visible"))
        assertNull(phone.control("settings.open.background"))
        ok(phone.act("settings.search", "text", "introuvable"))
        ok(phone.act("settings.search.reset"))
        assertEquals(true, phone.control("settings.open.appearance")?.getBoolean("visible"))
    }

    @Test
    fun theThemeAndThePhoneColoursReachTheScreenAndTheWidget() {
        val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(QuickWidget::class.java, R.layout.quick_widget)
        fun background() = (shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById<android.view.View>(R.id.widget_root).background as ColorDrawable).color
        open("settings/appearance")
        ok(phone.act("settings.appearance.dynamic", "set", false))
        ok(phone.act("settings.appearance.theme.dark"))
        val dark = Appearance.scheme(app, true).surface.toArgb()
        assertEquals(dark, background())
        assertEquals(dark, phone.activity.window.statusBarColor)
        assertEquals(true, phone.control("settings.appearance.theme.dark")?.getBoolean("selected"))
        ok(phone.act("settings.appearance.theme.light"))
        assertEquals(Appearance.scheme(app, false).surface.toArgb(), background())
        assertFalse(Appearance.dark(app))
    }

    @Test
    fun theProposalCalendarIsSavedOnlyWithValidTimes() {
        val vault = Vault(app)
        vault.set("proposal_end", "24:30")
        open("settings/schedule")
        // A stored time outside 00:00–23:59 cannot be saved until it is chosen again.
        assertEquals(false, phone.control("settings.schedule.save")?.getBoolean("enabled"))
        ok(phone.act("settings.schedule.enabled", "set", true))
        ok(phone.act("settings.schedule.weekday.2"))
        ok(phone.act("settings.schedule.period.end"))
        ok(phone.act("settings.window.end"))
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(21, 30)
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        phone.settle()
        assertEquals("Fin · 21:30", phone.control("settings.window.end")?.getString("label"))
        assertEquals("false", vault.get("proposal_limit", "false"))
        ok(phone.act("settings.schedule.save"))
        assertEquals(listOf("true", "08:00", "21:30", "2", "end"), listOf("limit", "start", "end", "weekday", "period").map { vault.get("proposal_$it") })
        // Tuesday 23 (end of month) at 21:00 is inside the calendar; Monday 22 or 21:45 are not.
        fun at(day: Int, hour: Int, minute: Int) = ProposalWindow.allowed(vault, LocalDateTime.of(2025, 12, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), "com.example.app")
        assertEquals(listOf(true, false, false), listOf(at(23, 21, 0), at(22, 21, 0), at(23, 21, 45)))
    }

    @Test
    fun preparationPlaceFrequencyAndTrackingModeReachTheServerAndTheScheduledWork() {
        open("settings/preparation")
        ok(phone.act("settings.preparation.mode.vps"))
        phone.settle(500)
        assertEquals("vps", phone.server.settings.optString("mode"))
        assertEquals(true, phone.control("settings.preparation.mode.vps")?.getBoolean("selected"))
        ok(phone.act("settings.preparation.hours.6"))
        assertEquals(6L, app.getSharedPreferences("tracking-watchdog", Context.MODE_PRIVATE).getLong("hours", 0))
        assertEquals(1, work("watch").size)
        assertTrue(phone.navigate("settings/background").getBoolean("ok"))
        ok(phone.act("settings.background.mode.continuous"))
        assertEquals("continuous", TrackingWatchdog.mode(app))
        val service = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(AtelierService::class.java.name to true, service.component!!.className to service.getBooleanExtra("focus", false))
        assertEquals(1, work("tracking-watchdog").size)
        ok(phone.act("settings.background.resume_preparation"))
        assertEquals(1, work("tracking-repair").size)
    }

    @Test
    fun atelierAndItsEngineAreCheckedDownloadedAndHandedToTheUpdateActivity() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 41
        phone.server.announce("controller", 42, "1.42", testApk(app.cacheDir, "fr.selnora.atelierpatch", 42).readBytes())
        phone.server.announce("engine", 7, "0.7", testApk(app.cacheDir, "fr.selnora.atelierpatch.engine", 7).readBytes())
        open("settings/updates")
        ok(phone.act("atelier.updates.primary"))
        phone.settle(500)
        assertEquals("Télécharger et installer Atelier Patch", phone.control("atelier.updates.primary")?.getString("label"))
        fun started() = shadowOf(app as android.app.Application).nextStartedActivity?.let { it.component!!.className to it.getStringExtra("component") }
        ok(phone.act("atelier.updates.primary"))
        phone.settle(500)
        assertEquals(ClientUpdateActivity::class.java.name to "controller", started())
        ok(phone.act("atelier.updates.options"))
        ok(phone.act("atelier.updates.alerts", "set", false))
        assertFalse(ClientUpdates.pushEnabled(app))
        ok(phone.act("atelier.updates.details"))
        ok(phone.act("settings.updates.engine.install"))
        phone.settle(500)
        assertEquals(ClientUpdateActivity::class.java.name to "engine", started())
        assertNotNull(ClientUpdates.file(app, "engine"))
    }

    @Test
    fun shizukuIsEnabledAllowedAndAutoInstallsScheduled() {
        open("settings/shizuku")
        val service = ShizukuService().start(app)
        try {
            assertEquals(false, phone.control("settings.shizuku.authorize")?.getBoolean("enabled"))
            ok(phone.act("settings.shizuku.enabled", "set", true))
            assertEquals(false, phone.control("settings.shizuku.inspect")?.getBoolean("enabled"))
            ok(phone.act("settings.shizuku.authorize"))
            assertEquals("Disponible · service ADB autorisé pour Atelier", ShizukuSupport.status(app))
            // Opened again, the page offers to check an installed app through Shizuku.
            phone.navigate("back")
            ok(phone.navigate("settings/shizuku"))
            assertEquals(true, phone.control("settings.shizuku.inspect")?.getBoolean("enabled"))
            ok(phone.act("settings.shizuku.auto_install", "set", true))
            assertEquals(1, work("shizuku-auto-watch").size)
            ok(phone.act("settings.shizuku.enabled", "set", false))
            assertEquals(false to 0, ShizukuSupport.autoEnabled(app) to work("shizuku-auto-watch").size)
        } finally {
            service.stop(app)
        }
    }
}
