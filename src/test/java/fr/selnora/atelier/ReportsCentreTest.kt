package fr.selnora.atelier

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManagerGlobal
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.lifecycleScope
import fr.selnora.host.AtelierPhone
import fr.selnora.host.AtelierServer
import fr.selnora.shared.Journal
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
// A tall screen: the agent touches what is shown, and the unfolded families stand one under the other.
@Config(qualifiers = "w411dp-h2400dp")
class ReportsCentreTest {
    private val phone = AtelierPhone()
    private val server get() = phone.server
    private val main get() = phone.activity as MainActivity
    private val reddit = "com.reddit.frontpage"
    private val youtube = "com.google.android.youtube"

    @After fun close() = phone.close()

    /** A failure of a preparation kept on the phone, as the runner and the installer record it. */
    private fun local(pkg: String, error: String, stage: String, job: String = "") =
        Incidents.local(phone.app, JSONObject().put("id", job).put("package", pkg), IllegalStateException(error), stage).getString("local_id")

    /** A job of the server in [status] with [reason]. */
    private fun job(pkg: String, status: String, reason: String) = AtelierServer.hex(16).also {
        server.jobs[it] = JSONObject().put("id", it).put("package", pkg).put("status", status).put("reason", reason)
            .put("recipe", JSONObject().put("version", "2024.17.0")).put("telemetry", JSONObject().put("fraction", 0))
    }

    /** The phone paired with the stand-in, synced, on the reports centre. */
    private fun open() {
        Relay(phone.app).join(server.pairingCode, server.url)
        phone.start()
        phone.op("session.open")
        runBlocking { main.refreshAll(force = true) }
        assertTrue(phone.navigate("reports").getBoolean("ok"))
        frame()
    }

    /**
     * Acts as the agent does, then lays the windows out as a phone's next frame would: Robolectric
     * draws nothing, and a lazy list composes its new rows only when laid out.
     */
    private fun act(target: String, action: String = "click", value: Any? = null) = phone.act(target, action, value).also { frame() }

    private fun frame() = repeat(2) {
        ReflectionHelpers.getField<List<ViewRootImpl>>(WindowManagerGlobal.getInstance(), "mRoots").forEach { layOut(it.view) }
        // Long enough for a change stored off the main thread to be read back on a busy machine.
        phone.settle(150)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun layOut(view: View?) {
        if (view is ViewRootForTest) view.measureAndLayoutForTest()
        if (view is ViewGroup) for (i in 0 until view.childCount) layOut(view.getChildAt(i))
    }

    private fun navigate() = phone.navigate("reports").also { frame() }

    /** Waits, frame after frame, for what a change stored off the main thread stores and shows. */
    private fun eventually(shown: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!shown() && System.currentTimeMillis() < deadline) frame()
        assertTrue(shown())
    }

    private fun visible(id: String) = phone.control(id)?.optBoolean("visible") == true
    private fun enabled(id: String) = phone.control(id)?.optBoolean("enabled") == true
    private fun stored(id: String) = Incidents.all(phone.app).single { it.getString("local_id") == id }

    @Test
    fun reportsCentreListsReadsHidesShowsAgainAndKeepsTheRetention() {
        // A report that the server filed 10 days ago.
        val old = AtelierServer.hex(16)
        server.reports[old] = JSONObject().put("id", old).put("kind", "error").put("package", reddit).put("time", System.currentTimeMillis() - 10 * 86_400_000L)
            .put("body", JSONObject().put("origin", "vps").put("reason_code", "awaiting_original"))
        val patch = local(youtube, "Échec du patch Thème", "PATCHING")
        Journal.record("error", "uncaught", "Plantage inattendu")
        open()
        val crash = Incidents.all(phone.app).single { it.getString("kind") == "journal" }.getString("local_id")
        assertEquals(3, Incidents.unreadCount(Incidents.all(phone.app)))
        // Only the originals start unfolded; a family opens on a touch.
        eventually { visible("report.server-$old.action.originals") }
        eventually { !visible("report.$patch.action.open") }
        act("reports.family.server")
        act("reports.family.app")
        eventually { visible("report.$patch.action.open") }

        // Retention: 7 days hide the report of 10 days ago, "Jamais" shows it again.
        act("reports.display.options")
        act("reports.retention.7")
        assertEquals(7, Incidents.days(phone.app))
        eventually { !visible("report.server-$old.action.originals") }
        act("reports.retention.0")
        eventually { visible("report.server-$old.action.originals") }

        // Reading one; with "hide after reading" it leaves the list, and comes back without.
        act("report.$patch.action.open")
        eventually { visible("report.$patch.close") }
        act("report.$patch.close")
        eventually { stored(patch).getBoolean("seen") }
        act("reports.hide_read", "set", true)
        eventually { !visible("report.$patch.action.open") }
        act("reports.hide_read", "set", false)
        eventually { visible("report.$patch.action.open") }

        // The read ones hidden, shown in "Tout", one shown again.
        act("reports.clear.seen")
        eventually { !visible("report.$patch.action.open") }
        act("notificationscenter.filterchip.004")
        eventually { visible("report.$patch.restore") }
        act("report.$patch.restore")
        act("notificationscenter.filterchip.003")
        eventually { visible("report.$patch.action.open") }

        // One hidden, then all read, then all hidden.
        act("report.$crash.action.ignore")
        eventually { stored(crash).getBoolean("ignored") }
        eventually { !visible("report.$crash.action.open") }
        eventually { enabled("notificationscenter.textbutton.001") }
        act("notificationscenter.textbutton.001")
        eventually { !enabled("notificationscenter.textbutton.001") }
        eventually { Incidents.unreadCount(Incidents.all(phone.app)) == 0 }
        act("notificationscenter.textbutton.002")
        eventually { Incidents.all(phone.app).all { it.getBoolean("ignored") } }
        eventually { !visible("report.server-$old.action.originals") }
    }

    @Test
    fun aReportIsSentWithItsCommentDiagnosedCancelledAndItsPreparationRetried() {
        val failed = job(youtube, "failed", "Échec du patch Thème")
        val patch = local(youtube, "Échec du patch Thème", "PATCHING", failed)
        Journal.record("error", "uncaught", "Plantage inattendu")
        open()
        act("reports.family.server")
        act("report.$patch.action.open")
        act("featureui.outlinedtextfield.001", "text", "Depuis la mise à jour")
        act("report.$patch.confirm")
        eventually { server.reports.values.any { it.optString("kind") == "preparation" } }
        val sent = server.reports.values.single { it.getString("request_id") == patch && it.getString("kind") == "preparation" }
        assertEquals(listOf("atelier", "Depuis la mise à jour", youtube), listOf("context", "user_comment", "package").map(sent::getString))
        assertTrue(stored(patch).getBoolean("submitted"))

        // The deep diagnosis of the report sent, then cancelled.
        act("report.$patch.action.open")
        act("featureui.outlinedbutton.003")
        eventually { server.reports.values.any { it.optString("kind") == "diagnostic" } }
        val diagnostic = server.reports.values.single { it.optString("kind") == "diagnostic" }
        assertEquals(patch, diagnostic.getString("request_id"))
        act("featureui.textbutton.004")
        eventually { diagnostic.getString("status") == "cancelled" }
        eventually { !visible("featureui.textbutton.004") }

        // The preparation that the report names starts again on the server.
        act("report.$patch.retry")
        eventually { server.jobs.getValue(failed).getString("status") == "queued" }
        eventually { main.status.value == "Traitement relancé sur le serveur." }
        act("report.$patch.close")

        // Atelier's own error goes in the private form: no comment, no journal of other apps.
        val crash = Incidents.all(phone.app).single { it.getString("kind") == "journal" }.getString("local_id")
        act("reports.family.app")
        act("report.$crash.action.open")
        assertTrue(phone.control("featureui.outlinedtextfield.001") == null)
        act("report.$crash.confirm")
        eventually { server.reports.values.any { it.optString("request_id") == crash } }
        val private = server.reports.values.single { it.getString("request_id") == crash && it.getString("kind") == "preparation" }
        assertEquals(listOf("private_atelier", ""), listOf("context", "user_comment").map(private::getString))
        assertTrue(stored(crash).getBoolean("private"))
    }

    /** The fix [id] of an alert about [entry], as a row of Activité or of the reports gives it. */
    private fun fix(entry: JSONObject, id: String, publisherConfirm: MutableState<Pair<String, List<String>>?> = mutableStateOf(null)) = with(main) {
        FixAlertAction(
            entry, notificationsOpen, tab, sourcesSection, this, relay, status, lifecycleScope, busy, profileError, mutableStateOf(false), editing,
            mutableStateOf(""), publisherConfirm, recoveryBusy, syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, lastCatalog,
            lastSettings, handledCommands, readyFiles, installInFlight, installQueue, installBatchSize, systemInstallPending, microGBusy, microGRelease,
            microGMessage, showMicroGPrompt, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount,
        )(id)
    }

    @Test
    fun alertFixesFromAJobsReason() {
        val awaiting = job(reddit, "failed", "awaiting_original: original introuvable sur le serveur")
        val publisher = local(youtube, "publisher_reference_missing: $youtube", "")
        val source = local(reddit, "source_unavailable: github", "")
        val patch = local(reddit, "Échec du patch Thème", "PATCHING", awaiting)
        val check = local(youtube, "Échec du patch Thème", "PATCHING")
        val install = local(youtube, "Installation Android refusée : 3", "Installation")
        shadowOf(phone.app.packageManager).installPackage(PackageInfo().apply {
            packageName = youtube
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        })
        open()

        // The job's reason calls for its original: the server names the one the job waits for, the browser opens on its links.
        val failed = main.remoteJobs.value.single { it.getString("id") == awaiting }
        val original = AlertClassifier.quickFix(failed.getString("reason"))!!
        main.runOnUiThread { fix(JSONObject(failed.toString()).put("job_id", awaiting), original.id) }
        phone.settle(500)
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(OriginalBrowserActivity::class.java.name, browser.component?.className)
        assertEquals(reddit to "2024.17.0", browser.getStringExtra("package") to browser.getStringExtra("version"))
        assertTrue(main.status.value.startsWith("APK d’origine demandé : Reddit 2024.17.0 · build "))

        // The installed app's publisher, confirmed, becomes the server's reference.
        act("report.$publisher.action.publisher_installed")
        eventually { visible("publisher.confirm") }
        act("publisher.confirm")
        eventually { youtube in Vault(phone.app).get("publisher_references") }
        assertEquals(1, server.publishers.getJSONObject(youtube).getJSONArray("certificates").length())

        // A source out of reach: the sources, then the app's patches.
        act("reports.family.sources")
        act("report.$source.action.sources")
        assertEquals("sources", phone.state().getString("route"))
        navigate()
        act("reports.family.sources")
        act("report.$source.action.configure")
        assertEquals("applications" to reddit, phone.state().getString("route") to main.editing.value)

        // A failed patch: the job it names is resumed; without a job the server is asked again.
        navigate()
        act("reports.family.server")
        act("report.$patch.action.retry")
        phone.settle(500)
        assertEquals("Reprise demandée", server.jobs.getValue(awaiting).getString("reason"))
        act("report.$check.action.retry")
        phone.settle(500)
        assertEquals("Nouvelle vérification demandée.", main.status.value)

        // An installation left unfinished: Activité, where its APK waits.
        act("reports.family.phone")
        act("report.$install.action.activity")
        assertEquals("activity", phone.state().getString("route"))
    }
}
