/*
 * Drives a ready APK through the phone's screens. fetched() pairs with the server, generates the
 * vault keys, recovers a prepared job from Activité, and runs AtelierService until it stops
 * itself, so both tests start from an installable APK. The first test then installs, exports to a
 * folder and discards the APK. The second test discards it and asks the server to rebuild it.
 * refresh() and until() keep the main thread turning while coroutines and the service work.
 */
package fr.selnora.atelier

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.provider.DocumentsContract
import fr.selnora.host.AtelierPhone
import fr.selnora.host.FolderDocuments
import fr.selnora.host.PhoneApkDataSource
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [PhoneApkDataSource::class])
class ReadyApkScreenTest {
    private val phone = AtelierPhone()
    private val server get() = phone.server
    private val app get() = phone.app as Application
    private val main get() = phone.activity as MainActivity
    private val pkg = "com.reddit.frontpage"

    @After fun close() = phone.close()

    private fun refresh() {
        // refreshAll suspends, so it runs blocking here; settle then lets the main thread apply
        // what the refresh posted.
        runBlocking { main.refreshAll(force = true) }
        phone.settle()
    }

    /**
     * Polls done with a 20 ms settle between checks and gives up after 20 seconds without failing,
     * so the assertion that follows is what reports a timeout.
     */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) phone.settle(20)
    }

    /** A job the server prepared, fetched from Activité, checked, signed and kept on the phone. */
    private fun fetched(): String {
        val id = readyJob(server, pkg)
        server.preparing = false
        Relay(app).join(server.pairingCode, server.url)
        Vault(app).generate()
        phone.start()
        phone.op("session.open")
        refresh()
        phone.navigate("activity")
        assertTrue(phone.act("ready.$id.recover").getBoolean("ok"))
        // The phone's preparation service fetches the APK, checks its hash and signs it.
        val service = Robolectric.buildService(AtelierService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // The service stopping itself is the point at which the test treats the fetch, check and
        // signing as finished.
        until { shadowOf(service).isStoppedBySelf }
        assertTrue(ReadyUpdates.canInstall(app, id))
        refresh()
        return id
    }

    @Test
    fun aReadyApkIsFetchedInstalledExportedAndDiscarded() {
        val id = fetched()
        // Ready: a notification, the installer opened for the request, and the Installation tab.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id.hashCode()))
        assertEquals(InstallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(phone.navigate("install").getBoolean("ok"))
        phone.act("ready.$id.install")
        val install = shadowOf(main).nextStartedActivity
        assertEquals(InstallActivity::class.java.name, install.component!!.className)
        assertEquals(id, install.getStringExtra("install"))
        // Saving asks for the folder first, then copies the APK there and checks the copy.
        val folder = File(app.cacheDir, "exports").apply { mkdirs() }
        FolderDocuments.register().root = folder
        phone.act("ready.$id.export")
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // The folder picker's result is supplied by hand: a tree URI under
        // FolderDocuments.AUTHORITY naming the exports folder registered above.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, "exports")))
        until { main.status.value.startsWith("APK sauvegardé") }
        val copy = folder.listFiles()!!.single()
        // The copy must hash to the apk_sha256 kept in the job's record, which shows the whole
        // file was copied.
        assertEquals(ReadyUpdates.detail(app, id)!!.getString("apk_sha256"), sha(copy))
        // Removing it keeps the app and the report, and asks first.
        phone.act("ready.$id.discard")
        phone.act("discard.only")
        until { main.status.value.startsWith("APK retiré") }
        assertFalse(ReadyUpdates.canInstall(app, id))
        // The discard also cancels the ready notification, found by the same hashCode key as
        // before.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id.hashCode()))
        assertEquals("APK retiré · application installée conservée.", main.status.value)
        assertTrue(main.readyFiles.value.isEmpty())
    }

    @Test
    fun removingAndPatchingAgainRebuildsOnTheServer() {
        val id = fetched()
        phone.navigate("install")
        phone.act("ready.$id.discard")
        // This answer posts a rebuild to the server, requeues the job there, drops the local
        // record, puts the job first in ManualQueue and returns to Activité, as the assertions
        // below check one by one.
        phone.act("discard.rebuild")
        until { main.status.value.startsWith("Repatchage demandé") }
        assertTrue(server.received.contains("POST /api/jobs/$id/rebuild"))
        assertEquals("queued", server.jobs[id]!!.getString("status"))
        assertNull(ReadyUpdates.detail(app, id))
        assertEquals(id, ManualQueue.first(app)!!.getString("job_id"))
        assertEquals("activity", phone.state().getString("route"))
    }
}
