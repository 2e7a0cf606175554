package fr.selnora.atelier

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.workDataOf
import app.landadex.patcher.apk.ApkUtils
import fr.selnora.host.AtelierServer
import fr.selnora.host.EngineCompanion
import fr.selnora.host.PhoneApkDataSource
import fr.selnora.shared.Journal
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [PhoneApkDataSource::class])
class PreparationRunnerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pkg = "com.example.notes"
    private lateinit var server: AtelierServer
    private lateinit var engine: EngineCompanion

    @Before fun pair() {
        Journal.install(app, "controller")
        server = AtelierServer().start()
        Relay(app).join(server.pairingCode, server.url)
        Vault(app).generate()
        engine = EngineCompanion.install(app)
    }

    @After fun stop() { runCatching { server.stop() } }

    private fun put(bytes: ByteArray) = AtelierServer.sha256(bytes).also { server.objects[it] = bytes }

    private fun serverJob(status: String, recipe: JSONObject, result: String? = null) = JSONObject()
        .put("id", AtelierServer.hex(16)).put("package", pkg).put("status", status).put("recipe", recipe)
        .apply { result?.let { put("result_object", it) } }.also { server.jobs[it.getString("id")] = it }

    private fun localJob(original: ByteArray) = serverJob("local_ready", JSONObject().put("version", "2.0")
        .put("original_object", put(original)).put("bundle_objects", JSONArray().put(put("bundle".toByteArray()))))

    private fun run(data: Data) = drive { PreparationRunner(app, data, {}, {}).run() }

    private fun runQueued() = run(ManualQueue.data(ManualQueue.first(app)!!))

    private fun batch(id: String, control: String) {
        val batch = AtelierServer.hex(16)
        server.batches[batch] = JSONObject().put("id", batch).put("status", "active").put("request_id", "r")
            .put("items", JSONArray().put(JSONObject().put("position", 0).put("job_id", id).put("status", "ready").put("control", control)))
    }

    @Test fun localJobIsPatchedByTheEngineSignedAndKeptReady() {
        val id = localJob(testApk(pkg, 20, "2.0")).getString("id")
        assertEquals(PreparationOutcome.COMPLETE, run(workDataOf("package" to pkg, "skip_check" to true)))
        val record = ReadyUpdates.detail(app, id)!!
        val apk = File(app.filesDir, "ready/$id.apk")
        assertEquals(sha(apk), record.getString("apk_sha256"))
        assertEquals(pkg, record.getString("package"))
        assertEquals(Vault(app).certificate(), sha(ApkUtils.verifiedSigningCertificates(apk, 35)!!.single().encoded))
        assertTrue(ReadyUpdates.canInstall(app, id))
        // The engine was handed the job and its journal came back, acknowledged.
        assertEquals(id, engine.recipes.single().getString("_job_id"))
        assertTrue(engine.journal.isEmpty())
        assertTrue(Journal.pending().any { it.optString("code") == "engine_job_done" })
        assertFalse(RuntimeState.busy(app))
    }

    @Test fun batchItemPreparedOnTheServerIsSignedAndReported() {
        val id = serverJob("ready", JSONObject().put("version", "2.0"), put(testApk(pkg, 20, "2.0"))).getString("id")
        batch(id, "")
        ManualQueue.add(app, null, true, false, server.batches.keys.single())
        assertEquals(PreparationOutcome.COMPLETE, runQueued())
        assertTrue(ReadyUpdates.canInstall(app, id))
        assertTrue(engine.recipes.isEmpty())
        assertEquals("prepared", server.jobs[id]!!.getJSONObject("telemetry").getString("stage"))
    }

    @Test fun pausedBatchStopsItsJobAtTheFirstReport() {
        val id = serverJob("ready", JSONObject().put("version", "2.0"), put(testApk(pkg, 20, "2.0"))).getString("id")
        batch(id, "force_pause")
        ManualQueue.add(app, null, true, true, "", id)
        assertEquals(PreparationOutcome.COMPLETE, runQueued())
        assertNull(ReadyUpdates.detail(app, id))
    }

    @Test fun failedPreparationWaitsForANewRequestOfTheUser() {
        val job = localJob("pas un APK".toByteArray())
        val automatic = workDataOf("package" to pkg, "skip_check" to true, "force" to false)
        assertEquals(PreparationOutcome.COMPLETE, run(automatic))
        assertNull(ReadyUpdates.detail(app, job.getString("id")))
        assertTrue(PreparationRetryGate.blocked(app, job))
        run(automatic)
        assertEquals(1, engine.recipes.size)
        ManualQueue.add(app, pkg, true, true)
        runQueued()
        assertEquals(2, engine.recipes.size)
    }

    @Test fun olderBuildIsBlockedAndItsInstallRequestDropped() {
        val signer = Signature(Vault(app).pair().certificate.encoded)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            longVersionCode = 30
            versionName = "3.0"
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        })
        val job = serverJob("ready", JSONObject().put("version", "2.0"), put(testApk(pkg, 20, "2.0")))
        val id = job.getString("id")
        InstallationRequests.set(app, id)
        ManualQueue.add(app, pkg, true, true, "", id)
        assertEquals(PreparationOutcome.COMPLETE, runQueued())
        assertTrue(PreparationBlocks.isBlocked(app, job))
        assertEquals("", InstallationRequests.pending(app))
        assertFalse(File(app.filesDir, "ready/$id.apk").exists())
    }

    @Test fun userRequestTakesPrecedenceAndANetworkFailureIsRetried() {
        serverJob("ready", JSONObject().put("version", "2.0"), put(testApk(pkg, 20, "2.0")))
        ManualQueue.add(app, pkg, true, true, "", AtelierServer.hex(16))
        assertEquals(PreparationOutcome.YIELD, run(workDataOf("skip_check" to true)))
        server.stop()
        assertEquals(PreparationOutcome.RETRY, runQueued())
    }
}
