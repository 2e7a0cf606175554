/*
 * Tests jobs that go through Relay without any screen, against an AtelierServer started for each
 * test that logs every request as a method and path line. The relay joins that server when the
 * class is built, so each test starts paired and reads request counts through calls(). The tests
 * cover queued preferences, installed builds, hardware, managed imports, task logs, versions,
 * check deletion, optimistic actions and configuration codes. They check the server's state, the
 * relay's vault, or both.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import fr.selnora.host.AtelierServer
import fr.selnora.host.FolderDocuments
import fr.selnora.host.PhoneDocumentsQuery
import fr.selnora.shared.Journal
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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

/** The jobs that go through Relay without a screen, against the server's stand-in over HTTP. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RelayJobsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = AtelierServer().start()
    /**
     * The join runs at construction, so the vault holds a session before any test body runs.
     */
    private val relay = Relay(ctx).also { it.join(server.pairingCode, server.url) }

    @After fun stop() = server.stop()

    private fun calls(call: String) = server.received.count { it == call }

    @Test
    fun preferencesQueuedAreSentOnceOnFlush() {
        val sync = PreferencesSync(ctx)
        sync.queue("/api/me", JSONObject().put("bubble", "false"))
        // Queueing stores the body in the vault's settings entry before anything is sent.
        assertEquals("{\"bubble\":\"false\"}", relay.vault.get("settings"))
        assertTrue(sync.pending())
        sync.flush()
        assertFalse(sync.pending())
        assertEquals("false", server.settings.getString("bubble"))
        // A second flush with nothing pending sends nothing, so the server sees a single PUT.
        sync.flush()
        assertEquals(1, calls("PUT /api/me"))
    }

    @Test
    fun preferencesRejectedAreParkedAndOtherFailuresStayQueued() {
        val sync = PreferencesSync(ctx)
        val path = "/api/profiles/com.reddit.frontpage"
        // The selection names a patch the server does not know. The server answers 422, and the
        // entry is parked with that message as the error.
        sync.queue(path, JSONObject().put("selection", JSONArray().put("0123456789abcdef0123::ghost")))
        sync.flush()
        assertEquals("Configuration à vérifier : Serveur HTTP 422 : Patch inconnu : ghost", sync.error())
        assertTrue(sync.pending())
        // A parked entry is not sent again: the count stays at one, even though pending is still
        // true.
        sync.flush()
        assertEquals(1, calls("PUT $path"))
        // Queueing the path again clears its parked error, so the next flush sends it.
        sync.queue(path, JSONObject().put("selection", JSONArray().put("hide-ads")))
        sync.flush()
        assertEquals(2, calls("PUT $path"))
        assertEquals("", sync.error())
        assertFalse(sync.pending())
        // A failure that is not a rejection ends the flush and keeps the entry.
        sync.queue("/api/me", JSONObject().put("hours", "2-6"))
        server.stop()
        assertTrue(runCatching { sync.flush() }.isFailure)
        assertTrue(sync.pending())
    }

    @Test
    fun installedBuildsAreReportedOnlyWhenTheyChange() {
        val info = PackageInfo().apply {
            packageName = "com.reddit.frontpage"
            versionName = "2024.17.0"
            longVersionCode = 2417000
            applicationInfo = ApplicationInfo().apply { packageName = "com.reddit.frontpage" }
        }
        shadowOf(ctx.packageManager).installPackage(info)
        val profiles = JSONArray().put(JSONObject().put("package", "com.reddit.frontpage")).put(JSONObject().put("package", "com.google.android.youtube"))
        // The second report sends nothing because the installed build has not changed, and only
        // the package actually installed appears in what the server received.
        InstalledBuilds.report(ctx, relay, profiles)
        InstalledBuilds.report(ctx, relay, profiles)
        assertEquals("{\"com.reddit.frontpage\":{\"version\":\"2024.17.0\",\"code\":2417000}}", server.installed.toString())
        assertEquals(1, calls("POST /api/installed-builds"))
    }

    @Test
    fun hardwareIsSentOnceAndAFailedSendIsRetried() {
        // The real token is kept so it can be restored after the refused attempt.
        val token = relay.vault.credentials().second
        // A token the server refuses makes the send fail with 401. hardware_stamp then stays
        // empty, so the next sync sends again.
        relay.vault.setSession(server.url, "revoked", "device")
        assertEquals(401, (runCatching { HardwareProfile.sync(relay) }.exceptionOrNull() as RelayHttpException).statusCode)
        assertEquals("", relay.vault.get("hardware_stamp"))
        relay.vault.setSession(server.url, token, "device")
        HardwareProfile.sync(relay)
        HardwareProfile.sync(relay)
        assertEquals(Build.MODEL, server.hardware!!.getString("model"))
        assertEquals(2, calls("PUT /api/hardware")) // the refused one and the first sent; the second sync sends nothing
    }

    /**
     * Two bundles for YouTube: hide-ads from the Landadex source, and amoled with its options from
     * the themes source, which settings.patchSources also lists.
     */
    private val export = """{"settings": {"patchSources": ["https://github.com/atelier-community/themes"]},
        "selections": {"bundles": [
          {"bundleName": "Landadex", "bundleSource": "https://github.com/LandadexApp/landadex-patches",
           "selections": {"com.google.android.youtube": ["hide-ads"]}},
          {"bundleName": "Thèmes", "bundleSource": "https://github.com/atelier-community/themes",
           "selections": {"com.google.android.youtube": ["amoled"]}, "options": {"com.google.android.youtube": {"amoled": {"level": "2", "label": "Noir pur"}}}}]}}"""

    @Test
    fun managedImportAddsSourcesThenSelectsTheirPatches() {
        // Accepting the preview adds its sources on the server before applyPending reads a catalog
        // fetched afterwards.
        ManagedImport.accept(ctx, ManagedImport.preview(export))
        val themes = server.sources.single { it.getString("locator") == "https://github.com/atelier-community/themes" }.getString("id")
        assertEquals(2, server.sources.size)
        ManagedImport.applyPending(ctx, JSONObject(relay.request("/api/catalog")))
        val profile = server.profiles.getValue("com.google.android.youtube")
        // The patch from the added source is stored as sourceId::patch, while hide-ads keeps its
        // bare name under the official source; both lists are checked in that order.
        assertEquals(listOf("$themes::amoled", "hide-ads"), profile.getJSONArray("selection").strings())
        assertEquals(listOf("official", themes), profile.getJSONArray("source_ids").strings())
        val options = profile.getJSONObject("options").getJSONObject("$themes::amoled")
        // The level option, a string in the export, comes back as the number 2, while the label
        // stays text.
        assertEquals(listOf<Any>(2, "Noir pur"), listOf(options.get("level"), options.get("label")))
        // A fully applied import leaves pending_import empty.
        assertEquals("", relay.vault.get("pending_import"))
    }

    @Test
    @Config(shadows = [PhoneDocumentsQuery::class])
    fun aWatchedFolderOffersANewExportOnce() {
        val folder = File(ctx.cacheDir, "exports").apply { mkdirs() }
        File(folder, "landadex.json").writeText(export)
        FolderDocuments.register()
        // The watched folder is named by its documents URI, stored in the vault's export_folder
        // entry.
        relay.vault.set("export_folder", FolderDocuments.uri(folder).toString())
        ManagedImport.scan(ctx)
        // A new file in the folder is offered by storing its preview in export_review.
        assertEquals(ManagedImport.preview(export).toString(), relay.vault.get("export_review"))
        // The same file, unchanged, is not offered again.
        relay.vault.set("export_review", "")
        ManagedImport.scan(ctx)
        assertEquals("", relay.vault.get("export_review"))
    }

    @Test
    fun managedImportKeepsThePendingImportWhenAPatchIsGone() {
        // Swapping hide-ads for a patch the catalog does not hold leaves the apply incomplete: the
        // pending import stays and no profile is written.
        val preview = ManagedImport.preview(export.replace("\"hide-ads\"", "\"retired-patch\""))
        ManagedImport.accept(ctx, preview)
        ManagedImport.applyPending(ctx, JSONObject(relay.request("/api/catalog")))
        assertEquals(preview.toString(), relay.vault.get("pending_import"))
        assertTrue(server.profiles.isEmpty())
    }

    @Test
    fun taskLogPagesFollowTheCursorAndKeepLocalLinesOnError() = runBlocking {
        Journal.install(ctx, "controller")
        val batch = JSONObject(relay.request("/api/support-batches", "POST", JSONObject().put("request_id", "a".repeat(32))
            .put("items", JSONArray().put(JSONObject().put("package", "com.reddit.frontpage")))))
        val job = batch.getJSONArray("items").getJSONObject(0).getString("job_id")
        relay.request("/api/sync")
        val cursor = mutableStateOf("")
        // fetchTaskLogPage returns the server's page result together with the local journal lines
        // for the job; the cursor state selects which page is asked for.
        val (first, _) = fetchTaskLogPage(relay, job, cursor)
        val page = first.getOrThrow()
        assertEquals(listOf("Demande reçue : com.reddit.frontpage 2025.20.0", "Préparation sur le serveur"),
            page.getJSONArray("lines").objects().map { it.getString("text") })
        // Moving the cursor to next_cursor yields only the newer line, and that page marks the log
        // terminal.
        cursor.value = page.getString("next_cursor")
        relay.request("/api/sync")
        val next = fetchTaskLogPage(relay, job, cursor).first.getOrThrow()
        assertEquals("Original introuvable sur le serveur", next.getJSONArray("lines").objects().single().getString("text"))
        assertTrue(next.getBoolean("terminal"))

        val unknown = "b".repeat(32)
        Journal.record("warning", "job_stalled", "Préparation bloquée", job = unknown)
        // For a job the server does not know, the result holds the 404, while the local half still
        // carries the journal line recorded for that job.
        val (failed, local) = fetchTaskLogPage(relay, unknown, mutableStateOf(""))
        assertEquals(404, (failed.exceptionOrNull() as RelayHttpException).statusCode)
        assertEquals(listOf("Préparation bloquée"), local.map { it.getString("message") })
    }

    @Test
    fun versionsFollowTheChannel() = runBlocking {
        // The channel is passed as state and read on each call, so switching it to dev changes the
        // versions returned.
        val channel = mutableStateOf("stable")
        val stable = fetchVersionsResponse(relay, "com.google.android.youtube", channel)
        assertEquals(listOf("20.12.46", "19.47.53"), stable.getJSONArray("versions").objects().map { it.getString("version") })
        assertEquals("YouTube", stable.getJSONObject("catalog").getJSONObject("apps").getJSONObject("com.google.android.youtube").getString("name"))
        channel.value = "dev"
        val dev = fetchVersionsResponse(relay, "com.google.android.youtube", channel)
        assertTrue(dev.getJSONArray("versions").getJSONObject(0).getBoolean("isExperimental"))
    }

    @Test
    fun checkDeleteClearsTheStartedCheck() {
        relay.request("/api/profiles/com.reddit.frontpage", "PUT", JSONObject().put("selection", JSONArray().put("hide-ads")))
        relay.request("/api/profiles/com.reddit.frontpage/automatic", "POST", JSONObject().put("enabled", true))
        // The first run clears the automatic check started for reddit; a second run finds nothing
        // left to clear.
        assertEquals(listOf("com.reddit.frontpage"), JSONObject(CheckDeleteRequest(relay).run()).getJSONArray("cleared").strings())
        assertEquals(0, JSONObject(CheckDeleteRequest(relay).run()).getJSONArray("cleared").length())
    }

    @Test
    fun optimisticActionsKeepTheirFailureUntilARetryIsConfirmed() {
        val token = relay.vault.get("token")
        // A token of zeros with the same length makes the server refuse the action with 401.
        relay.vault.set("token", "0".repeat(token.length))
        OptimisticActions.enqueue(ctx, "settings:bubble", "settings", "/api/me", "PUT", JSONObject().put("bubble", "false"))
        fun state() = OptimisticActions.records(ctx).single().getString("state")
        val deadline = System.currentTimeMillis() + 10_000
        while (state() == "pending" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(OptimisticActions.failure(ctx, "settings:bubble")!!.getString("error").startsWith("Serveur HTTP 401"))
        relay.vault.set("token", token)
        // The recorded failure stays until this retry, made with the real token restored, ends in
        // confirmed.
        OptimisticActions.retry(ctx, "settings:bubble")
        while (state() == "pending" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("confirmed", state())
        assertEquals("false", server.settings.getString("bubble"))
    }

    @Test
    fun aConfigurationCodeIsClaimedOnlyFromItsOwnService() {
        // The code is refused before any request is made: the error names the service the code
        // comes from, no claim call reaches the server, and no claim_secret is stored.
        val error = runCatching { ConfigurationCodes.claim(relay, "ABCD-1234") }.exceptionOrNull()
        assertEquals("Ce code provient de service.example", error?.message)
        assertEquals(0, server.received.count { "claim" in it })
        assertEquals("", relay.vault.get("claim_secret"))
    }
}
