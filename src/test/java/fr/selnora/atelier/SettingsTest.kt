/*
 * Drives each settings page through AtelierPhone. Each test pairs the phone with Relay, starts it,
 * opens the agent's session and navigates to a route. It then acts on controls by id and checks
 * where each effect lands: the Vault, shared preferences, enqueued WorkManager work, activities or
 * services Robolectric saw started, and the settings the server recorded. The helpers ok, work and
 * pick wrap reply checks, the unique-work query and the answer to a document picker. JUnit builds
 * a new instance for every test, so each test gets its own AtelierPhone, which close shuts
 * afterwards.
 */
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
import android.provider.DocumentsContract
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

/**
 * The qualifiers fix the screen size the agent sees. One test overrides them with a taller screen
 * so that controls the agent cannot scroll to are still on screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", application = android.app.Application::class)
class SettingsTest {
    /**
     * A new AtelierPhone for every test method, because JUnit creates a fresh SettingsTest
     * instance for each one.
     */
    private val phone = AtelierPhone()
    /**
     * A getter rather than a stored value, so app is read from phone at every use.
     */
    private val app get() = phone.app

    /**
     * Runs after every test, passed or failed, so a phone is never left running into the next
     * test.
     */
    @After fun close() = phone.close()

    /** Pairs the phone with the server's stand-in, then opens the app and the agent's session. */
    private fun open(route: String): AtelierPhone {
        // Pairing comes first, then start, then the session. navigate's reply must carry ok true,
        // or the test stops here instead of acting on the wrong page. The phone is returned so
        // callers can chain on it.
        Relay(phone.app).join(phone.server.pairingCode, phone.server.url)
        phone.start()
        phone.op("session.open")
        assertTrue(phone.navigate(route).getBoolean("ok"))
        return phone
    }

    /**
     * The whole reply is the failure message, so a refused action shows the reply's own
     * explanation in the test report.
     */
    private fun ok(reply: org.json.JSONObject) = assertTrue(reply.toString(), reply.getBoolean("ok"))

    /**
     * get() blocks on the future. Only ENQUEUED entries are kept, so a size of 1 means exactly one
     * pending run of that unique work, and cancelled or finished entries count as none.
     */
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    /** Answers the document picker that the screen opened, as the user choosing [uri]. */
    private fun pick(uri: Uri) {
        // The screen must already have launched a picker for result; nextStartedActivityForResult
        // takes that request.
        val activity = phone.activity
        val request = shadowOf(activity).nextStartedActivityForResult
        // The request is answered with RESULT_OK and uri as the intent data, and settle then lets
        // the screen handle it before the caller asserts.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        phone.settle(400)
    }

    @Test
    fun theDirectoryOpensEachDestinationThroughItsSearch() {
        open("settings")
        // For every entry in settingsDestinations, the title is searched, the entry is opened by
        // id, the route must become "settings/<id>", and the directory must bring back "settings".
        for (destination in settingsDestinations) {
            ok(phone.act("settings.search", "text", destination.title))
            ok(phone.act("settings.open.${destination.id}"))
            assertEquals("settings/${destination.id}", phone.state().getString("route"))
            ok(phone.act("settings.directory"))
            assertEquals("settings", phone.state().getString("route"))
        }
        // Accents and case are ignored, every word must match, and no match offers the whole list again.
        ok(phone.act("settings.search", "text", "CLÉ  alias"))
        // With both words of the query matching, the signing entry is visible, while background is
        // removed from the list entirely: its control lookup returns null rather than an invisible
        // control.
        assertEquals(true, phone.control("settings.open.signing")?.getBoolean("visible"))
        assertNull(phone.control("settings.open.background"))
        // The query with no match is left in place and then cleared with reset; appearance being
        // visible again shows the full list came back.
        ok(phone.act("settings.search", "text", "introuvable"))
        ok(phone.act("settings.search.reset"))
        assertEquals(true, phone.control("settings.open.appearance")?.getBoolean("visible"))
    }

    @Test
    fun theThemeAndThePhoneColoursReachTheScreenAndTheWidget() {
        // Robolectric's AppWidgetManager shadow creates a QuickWidget instance with its layout, so
        // the views the app pushes to it can be read back.
        val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(QuickWidget::class.java, R.layout.quick_widget)
        // Reads the colour of widget_root's background. The cast fails if that background is not a
        // plain ColorDrawable.
        fun background() = (shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById<android.view.View>(R.id.widget_root).background as ColorDrawable).color
        open("settings/appearance")
        // Dynamic colour is switched off before a theme is chosen. The expected colours are then
        // computed with Appearance.scheme for dark true or false, and compared as ARGB ints.
        ok(phone.act("settings.appearance.dynamic", "set", false))
        ok(phone.act("settings.appearance.theme.dark"))
        val dark = Appearance.scheme(app, true).surface.toArgb()
        assertEquals(dark, background())
        // The same surface colour must reach both the widget and the window's status bar.
        assertEquals(dark, phone.activity.window.statusBarColor)
        assertEquals(true, phone.control("settings.appearance.theme.dark")?.getBoolean("selected"))
        ok(phone.act("settings.appearance.theme.light"))
        assertEquals(Appearance.scheme(app, false).surface.toArgb(), background())
        // After light is chosen, Appearance.dark reports false, not just the screen.
        assertFalse(Appearance.dark(app))
    }

    @Test
    fun theProposalCalendarIsSavedOnlyWithValidTimes() {
        val vault = Vault(app)
        // An out-of-range end time is stored before the page opens, so the page loads it as it is.
        vault.set("proposal_end", "24:30")
        open("settings/schedule")
        // A stored time outside 00:00–23:59 cannot be saved until it is chosen again.
        assertEquals(false, phone.control("settings.schedule.save")?.getBoolean("enabled"))
        // Enabling, picking weekday 2 and period end, then opening the end picker. The
        // TimePickerDialog is taken from ShadowDialog as the latest dialog shown.
        ok(phone.act("settings.schedule.enabled", "set", true))
        ok(phone.act("settings.schedule.weekday.2"))
        ok(phone.act("settings.schedule.period.end"))
        ok(phone.act("settings.window.end"))
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(21, 30)
        // Pressing the positive button is what commits the time; updateTime alone only changes the
        // dialog.
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        phone.settle()
        assertEquals("Fin · 21:30", phone.control("settings.window.end")?.getString("label"))
        // Nothing is written before save: proposal_limit still returns the default passed to get.
        assertEquals("false", vault.get("proposal_limit", "false"))
        ok(phone.act("settings.schedule.save"))
        // After save the five keys hold, in order, limit, start, end, weekday and period. Start is
        // "08:00" although this test never set it.
        assertEquals(listOf("true", "08:00", "21:30", "2", "end"), listOf("limit", "start", "end", "weekday", "period").map { vault.get("proposal_$it") })
        // Tuesday 23 (end of month) at 21:00 is inside the calendar; Monday 22 or 21:45 are not.
        fun at(day: Int, hour: Int, minute: Int) = ProposalWindow.allowed(vault, LocalDateTime.of(2025, 12, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), "com.example.app")
        // 21:45 falls after the saved end of 21:30, so it is refused on an allowed day.
        assertEquals(listOf(true, false, false), listOf(at(23, 21, 0), at(22, 21, 0), at(23, 21, 45)))
    }

    @Test
    fun preparationPlaceFrequencyAndTrackingModeReachTheServerAndTheScheduledWork() {
        open("settings/preparation")
        // Choosing vps is sent to the server; after settle the server's settings hold mode "vps"
        // and the button shows as selected.
        ok(phone.act("settings.preparation.mode.vps"))
        phone.settle(500)
        assertEquals("vps", phone.server.settings.optString("mode"))
        assertEquals(true, phone.control("settings.preparation.mode.vps")?.getBoolean("selected"))
        ok(phone.act("settings.preparation.hours", "text", "6"))
        ok(phone.act("settings.preparation.hours.save"))
        // The hours typed as text are stored as a Long 6 in the tracking-watchdog preferences. The
        // default 0 would make the assert fail if nothing were saved.
        assertEquals(6L, app.getSharedPreferences("tracking-watchdog", Context.MODE_PRIVATE).getLong("hours", 0))
        assertEquals(1, work("watch").size)
        assertTrue(phone.navigate("settings/background").getBoolean("ok"))
        ok(phone.act("settings.background.mode.continuous"))
        assertEquals("continuous", TrackingWatchdog.mode(app))
        // nextStartedService takes the service the continuous mode just started.
        val service = shadowOf(app as android.app.Application).nextStartedService
        // Comparing pairs checks the class name and the focus extra in one assert. getBooleanExtra
        // defaults to false, so a missing extra fails.
        assertEquals(AtelierService::class.java.name to true, service.component!!.className to service.getBooleanExtra("focus", false))
        assertEquals(1, work("tracking-watchdog").size)
        // resume_preparation enqueues its own tracking-repair work, separate from the watchdog.
        ok(phone.act("settings.background.resume_preparation"))
        assertEquals(1, work("tracking-repair").size)
    }

    @Test
    fun atelierAndItsEngineAreCheckedDownloadedAndHandedToTheUpdateActivity() {
        // The installed version code is set to 41, below the controller version 42 that is
        // announced next.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 41
        phone.server.announce("controller", 42, "1.42", testApk(app.cacheDir, "fr.selnora.atelierpatch", 42).readBytes())
        phone.server.announce("engine", 7, "0.7", testApk(app.cacheDir, "fr.selnora.atelierpatch.engine", 7).readBytes())
        open("settings/updates")
        // The first tap checks for updates. After settle, the same button's label turns into the
        // download-and-install action.
        ok(phone.act("atelier.updates.primary"))
        phone.settle(500)
        assertEquals("Télécharger et installer Atelier Patch", phone.control("atelier.updates.primary")?.getString("label"))
        // Takes the next activity Robolectric saw started, if any, as its class name paired with
        // the "component" extra.
        fun started() = shadowOf(app as android.app.Application).nextStartedActivity?.let { it.component!!.className to it.getStringExtra("component") }
        // The second tap on the same control downloads and hands the controller file to
        // ClientUpdateActivity.
        ok(phone.act("atelier.updates.primary"))
        phone.settle(500)
        assertEquals(ClientUpdateActivity::class.java.name to "controller", started())
        ok(phone.act("atelier.updates.options"))
        ok(phone.act("atelier.updates.alerts", "set", false))
        // Turning the alerts switch off is read back through ClientUpdates.pushEnabled.
        assertFalse(ClientUpdates.pushEnabled(app))
        ok(phone.act("atelier.updates.details"))
        ok(phone.act("settings.updates.engine.install"))
        phone.settle(500)
        assertEquals(ClientUpdateActivity::class.java.name to "engine", started())
        // The engine's downloaded file stays available through ClientUpdates.file after the
        // hand-off.
        assertNotNull(ClientUpdates.file(app, "engine"))
    }

    @Test
    fun shizukuIsEnabledAllowedAndAutoInstallsScheduled() {
        open("settings/shizuku")
        // The service starts after the page is open; the finally block stops it even when an
        // assert fails.
        val service = ShizukuService().start(app)
        try {
            // authorize stays disabled until the enabled switch is on, and inspect stays disabled
            // until authorization is granted.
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
            // Switching Shizuku off also turns auto-install off and leaves no enqueued
            // shizuku-auto-watch work.
            ok(phone.act("settings.shizuku.enabled", "set", false))
            assertEquals(false to 0, ShizukuSupport.autoEnabled(app) to work("shizuku-auto-watch").size)
        } finally {
            service.stop(app)
        }
    }

    @Test
    fun aSigningKeyIsCreatedHereOrImportedWithItsPasswords() {
        open("settings/signing")
        // Creation needs two steps, create and then confirm. settle lets the key be generated
        // before the vault is read.
        ok(phone.act("settings.signing.create"))
        ok(phone.act("settings.signing.create.confirm"))
        phone.settle(500)
        val created = Vault(app).certificate()
        // The certificate value has 64 characters, the same form as the sha value it is compared
        // with at the end.
        assertEquals(64, created.length)
        // A second key is refused by the vault; the key in place stays.
        ok(phone.act("settings.signing.create"))
        ok(phone.act("settings.signing.create.confirm"))
        phone.settle(500)
        // The refusal is shown under feedback.clé, and the assert at 219 shows the first key was
        // kept.
        assertEquals("Une clé existe déjà.", phone.control("feedback.clé")?.getString("value"))
        val file = File(app.cacheDir, "landadex.p12")
        // load(null, null) initialises an empty PKCS12 store, which setKeyEntry needs. The entry
        // is written under alias landadex with key password "clé", and the file with store
        // password "fichier".
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("landadex", testKey.privateKey, "clé".toCharArray(), arrayOf(testKey.certificate))
            file.outputStream().use { store(it, "fichier".toCharArray()) }
        }
        ok(phone.act("settings.signing.alias", "text", "landadex"))
        // The store password typed here differs from the file's own, so this first import has to
        // fail.
        ok(phone.act("settings.signing.store_password", "text", "autre"))
        ok(phone.act("settings.signing.key_password", "text", "clé"))
        // import opens the document picker, and pick answers it with the file.
        ok(phone.act("settings.signing.import"))
        pick(Uri.fromFile(file))
        assertEquals("Clé illisible : vérifiez son format, alias et mots de passe.", phone.control("feedback.clé")?.getString("value"))
        // A failed import leaves the certificate created earlier in place.
        assertEquals(created, Vault(app).certificate())
        // Only the store password is corrected; alias and key password remain as typed before.
        ok(phone.act("settings.signing.store_password", "text", "fichier"))
        ok(phone.act("settings.signing.import"))
        pick(Uri.fromFile(file))
        // The vault now holds the digest of the imported certificate, and the error feedback is
        // gone.
        assertEquals(sha(testKey.certificate.encoded), Vault(app).certificate())
        assertNull(phone.control("feedback.clé"))
    }

    // The agent does not scroll: a taller phone shows the card's options under the two cards.
    @Test @Config(qualifiers = "w411dp-h1200dp")
    fun microGIsCheckedOnGitHubDownloadedVerifiedAndHandedToTheInstaller() {
        // GitHubHost serves the release that MicroGUpdates looks for; the finally block stops it.
        val github = GitHubHost().start()
        try {
            val apk = testApk(app.cacheDir, MicroGUpdates.PACKAGE, 31).readBytes()
            github.publish("LandadexApp/MicroG-RE", "v0.3.1", "microg-re.apk", apk)
            // The installed MicroG package has version name 0.3.0, below the v0.3.1 tag, and
            // testKey's certificate as its signature.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = MicroGUpdates.PACKAGE
                versionName = "0.3.0"
                signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(testKey.certificate.encoded))) }
            })
            open("settings/updates")
            assertEquals("Actualiser MicroG RE", phone.control("microg.primary")?.getString("label"))
            // The first tap's result is awaited with settle before the same button is tapped
            // again.
            ok(phone.act("microg.primary"))
            phone.settle(500)
            ok(phone.act("microg.primary"))
            // FileProvider keeps an authority's roots for the whole process, and each test has its own data folder.
            (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            ok(phone.act("microg.install"))
            phone.settle(1000)
            // The installer intent must be ACTION_INSTALL_PACKAGE, and the bytes read through its
            // content uri must hash like the published apk.
            val started = shadowOf(app as android.app.Application).nextStartedActivity
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.action)
            assertEquals(sha(apk), sha(app.contentResolver.openInputStream(started.data!!)!!.use { it.readBytes() }))
            // After the hand-off the install control is gone from the page.
            assertNull(phone.control("microg.install"))
            ok(phone.act("microg.options"))
            ok(phone.act("microg.auto_updates", "set", true))
            assertTrue(MicroGUpdates.autoUpdatesEnabled(app))
            // Turning auto updates on leaves exactly one enqueued microg-updates work.
            assertEquals(1, work("microg-updates").size)
        } finally {
            github.stop()
        }
    }

    @Test
    fun apkFolderConfigurationGuideAndDiagnostics() {
        // setup_pending is stored as "true" before the page opens, so the guide later has a
        // pending setup to finish.
        Vault(app).set("setup_pending", "true")
        open("settings/exports")
        // Automatic export stays disabled until a folder is chosen.
        assertEquals(false, phone.control("settings.exports.auto")?.getBoolean("enabled"))
        ok(phone.act("settings.exports.folder"))
        // A tree document uri on the primary external storage provider, as the folder picker
        // returns it.
        val folder = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:APK")
        pick(folder)
        // The folder is kept as the uri's string form.
        assertEquals(folder.toString(), ApkExports.folder(app))
        ok(phone.act("settings.exports.auto", "set", true))
        assertTrue(ApkExports.automatic(app))

        ok(phone.navigate("settings/configuration"))
        ok(phone.act("settings.configuration.share"))
        phone.settle(500)
        // single() fails unless exactly one configuration was shared. The theme is "system"
        // because this test never changed it.
        val shared = phone.server.configurations.values.single()
        assertEquals("system", shared.getJSONObject("preferences").getString("theme"))
        ok(phone.act("settings.configuration.revoke"))
        phone.settle(500)
        // Revoking removes the shared configuration from the server altogether.
        assertTrue(phone.server.configurations.isEmpty())
        // The guide, taken up again: a key for this phone, then the server is told the setup is done.
        ok(phone.act("settings.configuration.guide"))
        ok(phone.act("guide.key"))
        phone.settle(500)
        assertTrue(Vault(app).hasKey())
        ok(phone.act("guide.confirm"))
        phone.settle(500)
        // The guide's confirm flips setup_pending to "false" and sets guide_done, and the server's
        // own flag follows.
        assertEquals(listOf("false", "true"), listOf("setup_pending", "guide_done").map { Vault(app).get(it) })
        assertFalse(phone.server.settings.getBoolean("setup_pending"))

        ok(phone.navigate("settings/diagnostics"))
        ok(phone.act("settings.diagnostics.auto", "set", false))
        assertFalse(Diagnostics.enabled(app))
        ok(phone.act("debug.open"))
        // The error scenario puts the screen into simulation, and debug.close takes it out again,
        // as state reports.
        ok(phone.act("debug.scenario.error"))
        assertTrue(phone.state().getBoolean("simulation"))
        ok(phone.act("debug.close"))
        assertFalse(phone.state().getBoolean("simulation"))
        // Turning off the ADB agent is read back through AtelierAgent.enabled.
        ok(phone.act("debug.adb.enabled", "set", false))
        assertFalse(AtelierAgent.enabled(app))
    }
}
