/*
 * Checks Incidents, the phone's list of problem reports, against an AtelierServer reached through
 * a paired Relay. Incidents come from local job failures built with Incidents.local, from Journal
 * records and from server reports pulled by sync. Incidents.all merges them, and the seen, ignored
 * and retention settings decide which ones are counted and visible. The tests also follow a report
 * that is queued while the server cannot be reached and sent by a later flush, with secrets in its
 * text masked.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fr.selnora.host.AtelierServer
import fr.selnora.shared.Journal
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IncidentsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test, so each test has its own server and pairing;
     * stop() shuts the server down after the test.
     */
    private val server = AtelierServer().start()
    private val relay = Relay(ctx).apply { join(server.pairingCode, server.url) }
    /**
     * A 32-character hex job id, used by the local incidents and the journal records.
     */
    private val job = "0123456789abcdef0123456789abcdef"

    /**
     * Installs the Journal under the controller name before any test records into it.
     */
    init { Journal.install(ctx, "controller") }

    @After fun stop() = server.stop()

    /** A report that another phone or the VPS itself filed, then the sync as RefreshChanged does it. */
    private fun serverReport(time: Long, pkg: String = "com.reddit.frontpage"): JSONObject =
        JSONObject(relay.request("/api/error-reports", "POST", JSONObject().put("package", pkg).put("time", time)
            .put("body", JSONObject().put("origin", "vps").put("error", "Échec du patch"))))

    /**
     * Fetches /api/sync and hands its reports to Incidents.serverAll, which stores them beside the
     * local incidents.
     */
    private fun sync() = Incidents.serverAll(ctx, JSONObject(relay.request("/api/sync")).getJSONArray("reports").objects())

    /**
     * Packages of the incidents not marked ignored, in the order that all returns them.
     */
    private fun visible(incidents: List<JSONObject>) = incidents.filterNot { it.optBoolean("ignored") }.map { it.getString("package") }

    @Test
    fun reportsCentreMergesPhoneJournalAndServerAndKeepsTheirReadingState() {
        // A local incident for an installation refused by Android with code 3;
        // expectedInstallation is true for it below.
        val local = Incidents.local(ctx, JSONObject().put("id", job).put("package", "com.google.android.youtube"),
            IllegalStateException("Installation Android refusée : 3"), "Installation")
        // The error record becomes a journal incident. The warning on the next line does not, so
        // all holds exactly three kinds.
        Journal.record("error", "uncaught", "Plantage token=abcdef123456")
        Journal.record("warning", "slow", "Lent")
        serverReport(System.currentTimeMillis())
        // The local incident is submitted before sync, so the server's copy comes back in the sync
        // and is joined to it rather than listed twice.
        Incidents.submit(ctx, local, "")
        sync()

        val all = Incidents.all(ctx)
        // The phone's own report sent to the server stays one incident, joined to the server's copy.
        assertEquals(listOf("préparation", "journal", "rapport VPS").sorted(), all.map { it.getString("kind") }.sorted())
        val mine = all.single { it.getString("local_id") == local.getString("local_id") }
        assertEquals(job, mine.getString("job_id"))
        assertEquals(mine.getString("server_id"), mine.getJSONObject("report").getString("id"))
        assertTrue(Incidents.expectedInstallation(mine))
        // The token value in the journal message comes back masked.
        assertTrue(all.single { it.getString("kind") == "journal" }.getJSONObject("body").getString("message").contains("token=[masqué]"))
        // All three incidents start unread.
        assertEquals(3, Incidents.unreadCount(all))

        // Read one, hide the read ones, hide one, then all; show one again.
        assertTrue(Incidents.markSeen(ctx, mine)!!.getBoolean("seen"))
        assertEquals(2, Incidents.unreadCount(Incidents.all(ctx)))
        // Only mine was seen, so only mine is ignored. The journal incident, which carries the
        // app's own package, and the server report stay visible.
        Incidents.all(ctx).filter { it.optBoolean("seen") }.forEach { Incidents.ignore(ctx, it) }
        assertEquals(listOf("com.reddit.frontpage", ctx.packageName).sorted(), visible(Incidents.all(ctx)).sorted())
        Incidents.ignore(ctx, Incidents.all(ctx).single { it.getString("kind") == "journal" })
        assertEquals(listOf("com.reddit.frontpage"), visible(Incidents.all(ctx)))
        Incidents.all(ctx).forEach { Incidents.ignore(ctx, it) }
        // Ignoring all incidents leaves none counted as unread.
        assertEquals(0, Incidents.unreadCount(Incidents.all(ctx)))
        // Passing false shows mine again, and it is then the only visible incident.
        Incidents.ignore(ctx, mine, false)
        assertEquals(listOf("com.google.android.youtube"), visible(Incidents.all(ctx)))
        // An unknown local_id returns null.
        assertNull(Incidents.markSeen(ctx, JSONObject().put("local_id", "gone")))

        // Turns hiding of read incidents on with seven days kept; both settings read back.
        Incidents.policy(ctx, true, 7)
        assertTrue(Incidents.hideRead(ctx))
        assertEquals(7, Incidents.days(ctx))
    }

    @Test
    fun retentionHidesOlderReportsUnlessShownAgain() {
        // One day in milliseconds.
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Four server reports dated 5, 20, 60 and 100 days ago, each under its own package.
        listOf(5, 20, 60, 100).forEach { serverReport(now - it * day, "app.$it") }
        sync()
        // Days kept mapped to the packages still shown. Zero shows all; otherwise only reports
        // younger than the limit show, so 30 keeps the 5- and 20-day reports.
        val expected = mapOf(0 to listOf(5, 20, 60, 100), 7 to listOf(5), 30 to listOf(5, 20), 90 to listOf(5, 20, 60))
        for ((days, shown) in expected) {
            Incidents.policy(ctx, false, days)
            assertEquals("$days", shown.map { "app.$it" }, visible(Incidents.all(ctx)))
        }
        // The loop ends with the 90-day limit, and showing app.100 again with false overrides it.
        Incidents.ignore(ctx, Incidents.all(ctx).single { it.getString("package") == "app.100" }, false)
        assertEquals(listOf("app.5", "app.20", "app.60", "app.100"), visible(Incidents.all(ctx)))
    }

    @Test
    fun aReportGoesOutWithItsCommentOrWaitsForTheNetwork() {
        // A job journal record with a password; it travels with the report and comes back masked.
        Journal.record("info", "step", "Signature avec password=hunter2", job = job)
        val incident = Incidents.local(ctx, JSONObject().put("id", job).put("package", "com.reddit.frontpage"),
            RuntimeException("Échec du patch Bearer abc.def"), "PATCHING")
        // Unreachable server: the report is queued, then the maintenance flush sends it.
        val dead = AtelierServer().start().apply { stop() }
        // The dead server was started and stopped, so its url answers nothing; the working address
        // and token are kept to restore later.
        val (address, token) = relay.vault.credentials()
        // With the session pointed at the dead url, submit fails and the incident stays queued.
        relay.vault.setSession(dead.url, token, relay.vault.get("device"))
        assertTrue(runCatching { Incidents.submit(ctx, incident, "Depuis hier") }.isFailure)
        assertTrue(Incidents.all(ctx).single().getBoolean("queued"))
        // Restores the working address so that flush can send the queued report.
        relay.vault.setSession(address, token, relay.vault.get("device"))
        Incidents.flush(ctx)

        val sent = server.reports.values.single()
        // The report's request_id is the incident's local_id, and the comment given to submit
        // travels as user_comment.
        assertEquals(incident.getString("local_id"), sent.getString("request_id"))
        assertEquals("Depuis hier", sent.getString("user_comment"))
        assertEquals("atelier", sent.getString("context"))
        // The Bearer value in the error text is masked.
        assertEquals("Échec du patch Bearer [masqué]", sent.getString("error"))
        assertTrue(sent.getJSONArray("journal").getJSONObject(0).getString("message").endsWith("password=[masqué]"))
        val stored = Incidents.all(ctx).single()
        assertTrue(stored.getBoolean("submitted") && !stored.getBoolean("queued"))
        assertEquals(sent.getString("id"), stored.getString("server_id"))
        assertEquals("Depuis hier", stored.getString("comment"))

        // The private form of a report of Atelier itself: no comment and no job journal.
        Journal.record("fatal", "anr", "Bloqué, cookie: secret123")
        val private = Incidents.all(ctx).single { it.getString("kind") == "journal" }
        // A journal incident gives the private_atelier context: the comment is dropped, no journal
        // is attached, and "cookie:" comes back as cookie= with its value masked.
        val body = Incidents.body(private, "Mon commentaire")
        assertEquals("private_atelier", body.getString("context"))
        assertEquals("", body.getString("user_comment"))
        assertFalse(body.has("journal"))
        assertEquals("Bloqué, cookie=[masqué]", body.getJSONObject("event").getString("message"))
        // markSubmitted stores r1 as the private report's server_id.
        Incidents.markSubmitted(ctx, private.getString("local_id"), "r1", true)
        assertEquals("r1", Incidents.all(ctx).single { it.getString("kind") == "journal" }.getString("server_id"))
    }
}
