package fr.selnora.atelier

import android.app.Application
import fr.selnora.host.AtelierPhone
import fr.selnora.host.AtelierServer
import fr.selnora.host.EngineCompanion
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [PhoneApkDataSource::class])
class PhonePreparationScreenTest {
    private val phone = AtelierPhone()
    private val server get() = phone.server
    private val app get() = phone.app as Application
    private val main get() = phone.activity as MainActivity
    private val pkg = "com.reddit.frontpage"
    private lateinit var engine: EngineCompanion

    @After fun close() = phone.close()

    private fun put(bytes: ByteArray) = AtelierServer.sha256(bytes).also { server.objects[it] = bytes }

    /** A paused batch whose job is to be patched on the phone from [original]; the phone opened on Activité. */
    private fun pausedBatch(original: ByteArray): Pair<String, String> {
        val job = AtelierServer.hex(16)
        val batch = AtelierServer.hex(16)
        server.jobs[job] = JSONObject().put("id", job).put("package", pkg).put("status", "local_ready").put("recipe", JSONObject()
            .put("version", "2.0").put("original_object", put(original)).put("bundle_objects", JSONArray().put(put("bundle".toByteArray()))))
        server.batches[batch] = JSONObject().put("id", batch).put("status", "active").put("request_id", "r").put("items", JSONArray()
            .put(JSONObject().put("position", 0).put("package", pkg).put("job_id", job).put("status", "local_ready").put("control", "pause")))
        server.preparing = false
        Relay(app).join(server.pairingCode, server.url)
        Vault(app).generate()
        engine = EngineCompanion.install(app)
        phone.start()
        phone.op("session.open")
        refresh()
        assertTrue(phone.navigate("activity").getBoolean("ok"))
        return job to batch
    }

    private fun refresh() {
        runBlocking { main.refreshAll(force = true) }
        phone.settle()
    }

    /** Resuming from the screen hands the batch to the phone's preparation service, which runs it. */
    private fun resumeAndPrepare(batch: String) {
        phone.act("queue.$batch.0.resume")
        val deadline = System.currentTimeMillis() + 20_000
        while (ManualQueue.first(app) == null && System.currentTimeMillis() < deadline) phone.settle(20)
        val service = Robolectric.buildService(AtelierService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) phone.settle(20)
        refresh()
    }

    @Test
    fun aResumedBatchIsPatchedOnThePhoneAndOffered() {
        val (job, batch) = pausedBatch(testApk(pkg, 20, "2.0"))
        resumeAndPrepare(batch)
        assertEquals(job, engine.recipes.single().getString("_job_id"))
        assertTrue(ReadyUpdates.canInstall(app, job))
        assertEquals("prepared", server.jobs[job]!!.getString("status"))
        // Prepared: the item offers the APK, and Installation lists it.
        assertTrue(phone.control("queue.$batch.0.install")!!.getBoolean("visible"))
        assertTrue(phone.control("queue.$batch.0.export")!!.getBoolean("visible"))
        assertTrue(phone.navigate("install").getBoolean("ok"))
        assertTrue(phone.control("ready.$job.install")!!.getBoolean("visible"))
    }

    @Test
    fun aFailedPreparationIsShownAndWaitsForItsRestart() {
        val (job, batch) = pausedBatch("pas un APK".toByteArray())
        resumeAndPrepare(batch)
        assertEquals("failed", server.jobs[job]!!.getString("status"))
        assertEquals("failed", main.remoteJobs.value.single().getString("status"))
        assertFalse(ReadyUpdates.canInstall(app, job))
        // The automatic preparation leaves it alone until the user asks again.
        assertTrue(PreparationRetryGate.blocked(app, server.jobs[job]!!))
        phone.act("queue.$batch.0.restart")
        phone.act("restart.confirm")
        val deadline = System.currentTimeMillis() + 20_000
        while (ManualQueue.first(app)?.optString("job_id") != job && System.currentTimeMillis() < deadline) phone.settle(20)
        assertFalse(PreparationRetryGate.blocked(app, server.jobs[job]!!))
        assertEquals("Redémarrage demandé", server.jobs[job]!!.getString("reason"))
    }
}
