/*
 * Robolectric tests of the Activité screen, driven through an `AtelierPhone` and its in-process
 * `AtelierServer`. Each test puts job, batch or report JSON into the server maps and calls `open`.
 * It then triggers controls by id, lets the phone settle and checks what the server recorded.
 * Changes made to the server maps reach the screen only through `refresh`.
 */
package fr.selnora.atelier

import fr.selnora.host.AtelierPhone
import fr.selnora.host.AtelierServer
import fr.selnora.host.PhoneApkDataSource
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [PhoneApkDataSource::class])
class ActivityScreenTest {
    private val phone = AtelierPhone()
    /**
     * Read from `phone` on every use.
     */
    private val server get() = phone.server
    private val main get() = phone.activity as MainActivity
    private val pkg = "com.reddit.frontpage"

    @After fun close() = phone.close()

    /** A support batch of one item whose job is [status] on the server. */
    private fun batch(status: String): Pair<String, String> {
        // The job and the batch each get a fresh `hex(16)` id, so tests never share ids.
        val job = AtelierServer.hex(16)
        val batch = AtelierServer.hex(16)
        server.jobs[job] = JSONObject().put("id", job).put("package", pkg).put("status", status)
            .put("recipe", JSONObject().put("version", "2024.10.0")).put("telemetry", JSONObject().put("fraction", 0.4))
        // The batch holds one item at position 0 that points at the job. Its empty `control` is
        // the value that resuming restores.
        server.batches[batch] = JSONObject().put("id", batch).put("status", "active").put("request_id", "r")
            .put("items", JSONArray().put(JSONObject().put("position", 0).put("package", pkg).put("job_id", job).put("status", status).put("control", "")))
        // Returns the job id first and the batch id second.
        return job to batch
    }

    /** The phone paired with the stand-in, opened on Activité; the server's jobs stay where they are. */
    private fun open() {
        // Pairs the relay, creates the vault, starts the phone and opens an agent session, in that
        // order. It then forces a refresh before it navigates, so the seeded jobs are already
        // shown.
        server.preparing = false
        Relay(phone.app).join(server.pairingCode, server.url)
        Vault(phone.app).generate()
        phone.start()
        phone.op("session.open")
        refresh()
        assertTrue(phone.navigate("activity").getBoolean("ok"))
    }

    private fun refresh() {
        // Blocks until every refresh is done, then lets the phone settle so the screen shows the
        // new data.
        runBlocking { main.refreshAll(force = true) }
        phone.settle()
    }

    /**
     * A control that does not exist counts as not visible.
     */
    private fun visible(id: String) = phone.control(id)?.optBoolean("visible") == true

    @Test
    fun aPreparationIsFollowedCancelledRestartedAndDismissed() {
        val (job, batch) = batch("running")
        open()
        // Item controls are named "queue.<batch>.<position>".
        val item = "queue.$batch.0"
        // The job runs, with its live log.
        assertEquals("running", main.remoteJobs.value.single().getString("status"))
        assertTrue(visible("$item.pause"))
        phone.act("$item.logs")
        assertTrue(visible("full.logs.$job.follow"))
        // Waits long enough for the followed log to be fetched from the server's logs endpoint.
        phone.settle(2_500)
        assertTrue(server.received.any { it == "GET /api/jobs/$job/logs" })
        phone.act("logs.$job.close")
        // The details show the log inline, then in full screen.
        phone.act("$item.details")
        phone.act("inline.logs.$job.toggle")
        assertTrue(visible("inline.logs.$job.follow"))
        phone.act("inline.logs.$job.expand")
        assertTrue(visible("full.logs.$job.pause"))
        phone.act("logs.$job.close")
        phone.act("details.cancel")
        // Cancelling from the details changes the server's job status at once.
        assertEquals("cancelled", server.jobs[job]!!.getString("status"))
        refresh()
        // A restart asks first, then the server prepares the job again.
        phone.act("$item.restart")
        // Choosing "keep" in the restart prompt leaves the job cancelled.
        phone.act("restart.keep")
        assertEquals("cancelled", server.jobs[job]!!.getString("status"))
        phone.act("$item.restart")
        phone.act("restart.confirm")
        phone.settle(500)
        // After confirming, the server queues the job with the restart reason, and the job also
        // goes first in `ManualQueue`.
        assertEquals("queued", server.jobs[job]!!.getString("status"))
        assertEquals("Redémarrage demandé", server.jobs[job]!!.getString("reason"))
        assertEquals(job, ManualQueue.first(phone.app)!!.getString("job_id"))
        // Once it failed, the finished attempts leave Activité.
        server.jobs[job]!!.put("status", "failed").put("reason", "Patch refusé")
        refresh()
        // Dismissing all removes the failed item's clear control, and the server records
        // `activity_hidden` as 1.
        phone.act("activity.dismissAll")
        assertFalse(visible("$item.clear"))
        phone.settle(500)
        assertEquals(1, server.jobs[job]!!.getInt("activity_hidden"))
    }

    @Test
    fun aBatchIsPausedResumedAndCleared() {
        val (job, batch) = batch("running")
        open()
        val item = "queue.$batch.0"
        phone.act("$item.pause")
        phone.settle(500)
        // Pausing writes "pause" into the item's `control`, and resuming resets it to an empty
        // string.
        assertEquals("pause", server.batches[batch]!!.getJSONArray("items").getJSONObject(0).getString("control"))
        refresh()
        phone.act("$item.resume")
        phone.settle(500)
        assertEquals("", server.batches[batch]!!.getJSONArray("items").getJSONObject(0).getString("control"))
        // Resuming hands the batch to the phone's preparation queue.
        assertEquals(batch, ManualQueue.first(phone.app)!!.getString("batch_id"))
        server.jobs[job]!!.put("status", "failed")
        refresh()
        phone.act("$item.clear")
        phone.settle(500)
        // Clearing a failed item removes it from the batch's items.
        assertEquals(0, server.batches[batch]!!.getJSONArray("items").length())
        assertFalse(visible("$item.clear"))
    }

    @Test
    fun aCancelledBatchLeavesActivityAtOnce() {
        val (job, batch) = batch("running")
        open()
        phone.act("queue.$batch.cancel")
        // Waits for the cancel status message, then gives the screen 150 ms to apply the sync.
        phone.settleUntil { main.status.value == "Lot annulé." }
        phone.settle(150)
        assertEquals("cancelled", server.jobs[job]!!.getString("status"))
        // The screen follows the server's sync at once, not 30 s later.
        assertFalse(visible("queue.$batch.0.pause"))
    }

    @Test
    fun anAutomaticPreparationHasItsOwnRowWithTheFixOfItsFailure() {
        val job = AtelierServer.hex(16)
        // A job that belongs to no batch is shown as its own task row, with controls under
        // "task/<job>/".
        server.jobs[job] = JSONObject().put("id", job).put("package", pkg).put("status", "failed").put("reason", "Source indisponible")
            .put("recipe", JSONObject().put("version", "2024.10.0"))
        open()
        // The failure names a source: its fix opens the sources.
        assertTrue(phone.act("task/$job/task.$job.fix.sources").getBoolean("ok"))
        assertEquals("sources", phone.state().getString("route"))
        phone.navigate("activity")
        phone.act("task/$job/task.$job.remove")
        phone.settle(500)
        assertEquals(1, server.jobs[job]!!.getInt("activity_hidden"))
    }

    @Test
    fun aReportIsOpenedFromActivityItsPreparationStartedAgainAndSent() {
        val (job, _) = batch("failed")
        val id = AtelierServer.hex(16)
        // The report refers to a failed job through `job_id`, with the reason code
        // "awaiting_original".
        server.reports[id] = JSONObject().put("id", id).put("kind", "error").put("package", pkg).put("job_id", job)
            .put("body", JSONObject().put("origin", "vps").put("reason_code", "awaiting_original"))
        open()
        assertTrue(phone.act("report.server-$id.open").getBoolean("ok"))
        phone.act("report.server-$id.retry")
        phone.act("report.server-$id.confirm")
        // Retrying and confirming queues the job again and adds a "preparation" report whose
        // `request_id` is "server-<id>". The confirm control then goes away.
        phone.settleUntil { server.reports.values.any { it.optString("kind") == "preparation" } }
        assertEquals("queued", server.jobs[job]!!.getString("status"))
        assertEquals("server-$id", server.reports.values.single { it.optString("kind") == "preparation" }.getString("request_id"))
        assertFalse(visible("report.server-$id.confirm"))
    }

    @Test
    fun aPreparationSetAsideSaysWhy() {
        val job = JSONObject().put("id", AtelierServer.hex(16)).put("package", pkg)
        // The installed build is 2,520,000 and the proposed build is 2,410,000. Because 2,410,000
        // is lower, the preparation is set aside, and the screen names both versions and the
        // proposed build.
        PreparationBlocks.record(phone.app, job, OlderCandidate(pkg, 2_520_000, 2_410_000, "2025.20.0", "2024.10.0"))
        open()
        assertTrue("Préparations mises de côté" in texts())
        assertTrue(texts().any { it.startsWith("La version proposée 2024.10.0 (build 2410000) est antérieure à la version installée 2025.20.0") })
    }
}
