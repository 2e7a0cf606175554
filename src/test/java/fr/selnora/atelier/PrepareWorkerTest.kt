package fr.selnora.atelier

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import fr.selnora.host.AtelierServer
import fr.selnora.host.PhoneApkDataSource
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [PhoneApkDataSource::class])
class PrepareWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = AtelierServer().start()
    private val pkg = "com.example.notes"

    @Before fun pair() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Relay(app).join(server.pairingCode, server.url)
        Vault(app).generate()
    }

    @After fun stop() { runCatching { server.stop() } }

    /** Lets the recovery work run (its constraints met) until it leaves the running state. */
    private fun runRecovery(): WorkInfo {
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("recovery").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!
            if (info.state.isFinished || info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED) return info
            Thread.sleep(10)
        }
        error("Le travail de reprise n’a pas abouti")
    }

    @Test fun requestedApkIsPreparedByTheRecoveryWorkThenOffered() {
        val id = readyJob(server, pkg)
        PrepareWorker.install(app, id, pkg)
        assertEquals(id, InstallationRequests.pending(app))
        assertEquals(WorkInfo.State.SUCCEEDED, runRecovery().state)
        assertEquals(null, ManualQueue.first(app))
        assertTrue(ReadyUpdates.canInstall(app, id))
        assertEquals("", InstallationRequests.pending(app))
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(InstallActivity::class.java.name, installer.component!!.className)
        assertEquals(id, installer.getStringExtra("install"))
        assertNotNull(shadowOf(app).nextStartedService)
    }

    @Test fun batchWaitsInTheQueueWhileTheServerIsUnreachable() {
        val id = readyJob(server, pkg)
        val batch = AtelierServer.hex(16)
        server.batches[batch] = JSONObject().put("id", batch).put("status", "active").put("request_id", "r")
            .put("items", JSONArray().put(JSONObject().put("position", 0).put("job_id", id).put("status", "ready").put("control", "")))
        PrepareWorker.batch(app, batch)
        PrepareWorker.recover(app)
        server.stop()
        val info = runRecovery()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(batch, ManualQueue.first(app)!!.getString("batch_id"))
    }
}
