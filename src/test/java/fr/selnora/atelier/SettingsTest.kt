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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", application = android.app.Application::class)
class SettingsTest {
    private val phone = AtelierPhone()
    private val app get() = phone.app

    @After fun close() = phone.close()

    /** Pairs the phone with the server's stand-in, then opens the app and the agent's session. */
    private fun open(route: String): AtelierPhone {
        Relay(phone.app).join(phone.server.pairingCode, phone.server.url)
        phone.start()
        phone.op("session.open")
        assertTrue(phone.navigate(route).getBoolean("ok"))
        return phone
    }

    private fun ok(reply: org.json.JSONObject) = assertTrue(reply.toString(), reply.getBoolean("ok"))

    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    /** Answers the document picker that the screen opened, as the user choosing [uri]. */
    private fun pick(uri: Uri) {
        val activity = phone.activity
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        phone.settle(400)
    }

    @Test
    fun theDirectoryOpensEachDestinationThroughItsSearch() {
        open("settings")
        for (destination in settingsDestinations) {
            ok(phone.act("settings.search", "text", destination.title))
            ok(phone.act("settings.open.${destination.id}"))
            assertEquals("settings/${destination.id}", phone.state().getString("route"))
            ok(phone.act("settings.directory"))
            assertEquals("settings", phone.state().getString("route"))
        }
        // Accents and case are ignored, every word must match, and no match offers the whole list again.
        ok(phone.act("settings.search", "text", "CLÉ  alias"))
        assertEquals(true, phone.control("settings.open.signing")?.getBoolean("visible"))
        assertNull(phone.control("settings.open.background"))
        ok(phone.act("settings.search", "text", "introuvable"))
        ok(phone.act("settings.search.reset"))
        assertEquals(true, phone.control("settings.open.appearance")?.getBoolean("visible"))
    }
}
