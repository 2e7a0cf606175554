package fr.selnora.atelier

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import fr.selnora.host.AtelierPhone
import java.io.File
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

// The browser engine's stand-in speaks TLS through the JDK, which Conscrypt in front would break.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OriginalsScreenTest {
    private val phone = AtelierPhone()
    private val server = phone.server
    private val trusted = SSLContext.getDefault()
    private val pkg = "com.google.android.apps.youtube.music"

    @After fun close() {
        SSLContext.setDefault(trusted)
        phone.close()
    }

    private fun waitFor(target: String) = phone.op("run", JSONObject().put("steps", JSONArray().put(JSONObject().put("op", "wait").put("target", target).put("timeout_ms", 20_000))))

    /**
     * The arch button of the list opens the browser, with the server [down] or not; it runs until
     * it closes, and its result goes back to the list.
     */
    private fun fetchInTheBrowser(down: Boolean = false): String {
        assertEquals("completed", waitFor("originals.import").getString("status"))
        server.unavailable = down
        phone.act("originals.import")
        val started = shadowOf(phone.activity).nextStartedActivityForResult
        assertEquals(pkg, started.intent.getStringExtra("package"))
        phone.controller.pause()
        val browser = Robolectric.buildActivity(OriginalBrowserActivity::class.java, started.intent).setup()
        phone.controller.stop()
        phone.settleUntil(20_000) { browser.get().isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(browser.get()).resultCode)
        browser.pause().stop().destroy()
        shadowOf(phone.activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        phone.controller.restart().resume()
        phone.settle()
        return ShadowToast.getTextOfLatestToast()
    }

    /** The phone paired, on Originaux, with a preparation the server could not make without the original. */
    private fun awaitingOriginal() {
        Relay(phone.app).join(server.pairingCode, server.url)
        phone.start()
        Relay(phone.app).request("/api/support-batches", "POST", JSONObject().put("request_id", "r1").put("items", JSONArray().put(JSONObject().put("package", pkg))))
        server.advance(); server.advance()
        phone.op("session.open")
        phone.navigate("originals")
    }

    @Test
    fun anOriginalFetchedInTheBrowserIsVerifiedOrQueuedUntilTheServerAnswers() {
        // The phone trusts the download site's certificate, as it trusts a public site's.
        SSLContext.setDefault(server.tls)
        val apk = testApk(pkg, 81254240, "8.12.54")
        server.publishOriginal(pkg, "youtube-music-8.12.54.apk", apk)
        awaitingOriginal()

        // The server cannot take the original: it waits in the phone for the network.
        assertTrue(fetchInTheBrowser(down = true).contains("import en attente du réseau"))
        assertEquals(1, OriginalUploads.pending(phone.app))
        assertTrue(server.originals.isEmpty())
        // The server answers again; the list still shows the original, fetched once more and verified.
        assertEquals("YouTube Music 8.12.54 importé et vérifié.", fetchInTheBrowser())
        assertEquals(apk.toList(), server.objects.getValue(server.originals.getValue("$pkg/8.12.54")).toList())
        // Back from the browser, the list is loaded again: nothing left to fetch.
        val until = System.currentTimeMillis() + 10_000
        while (phone.control("originals.import") != null && System.currentTimeMillis() < until) phone.settle(50)
        assertEquals(null, phone.control("originals.import"))
        // The waiting copy goes out once the network is there.
        server.originals.clear()
        val work = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("original-uploads").get().single()
        WorkManagerTestInitHelper.getTestDriver(phone.app)!!.setAllConstraintsMet(work.id)
        phone.settleUntil { WorkManager.getInstance(phone.app).getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertEquals(apk.toList(), server.objects.getValue(server.originals.getValue("$pkg/8.12.54")).toList())
        assertEquals(0, OriginalUploads.pending(phone.app))
    }

    @Test
    fun anOriginalDownloadedByTheUserIsSentFromItsFile() {
        awaitingOriginal()
        assertEquals("completed", waitFor("originals.file").getString("status"))
        phone.act("originals.file")
        val picker = shadowOf(phone.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val apk = testApk(pkg, 81254240, "8.12.54")
        val file = File(phone.app.cacheDir, "youtube-music.apk").apply { writeBytes(apk) }
        shadowOf(phone.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        phone.settleUntil { (phone.activity as MainActivity).status.value == "Original éditeur vérifié." }
        assertEquals("Original éditeur vérifié.", (phone.activity as MainActivity).status.value)
        assertEquals(apk.toList(), server.objects.getValue(server.originals.getValue("$pkg/8.12.54")).toList())
    }
}
