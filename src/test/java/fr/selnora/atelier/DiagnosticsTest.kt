package fr.selnora.atelier

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fr.selnora.host.AtelierServer
import fr.selnora.shared.Journal
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DiagnosticsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = AtelierServer().start()

    init {
        Journal.install(ctx, "controller")
        Relay(ctx).join(server.pairingCode, server.url)
    }

    @After fun stop() = server.stop()

    @Test
    fun flushSendsMaskedEventsKeepsErrorsAndSendsMinorOnesOnceADay() = runBlocking {
        val job = "0123456789abcdef0123456789abcdef"
        Journal.record("warning", "sync_failed", "Refusé, token=abcdef123456")
        Journal.record("error", "uncaught", "Plantage https://vps.example/api?secret=1")
        Incidents.local(ctx, JSONObject().put("id", job).put("package", "com.reddit.frontpage"), RuntimeException("Échec"), "PATCHING")
        Diagnostics.flush(ctx)

        assertEquals(listOf("Refusé, token=[masqué]", "Plantage https://vps.example/api?[paramètres masqués]"),
            server.events.map { it.getString("message") })
        assertEquals(0, Journal.pendingCount())
        // The failed preparation went out as a report; the error stays listed, received by the server.
        assertEquals(job, server.reports.values.single().getString("job_id"))
        val kept = Incidents.all(ctx).single { it.getString("kind") == "journal" }
        assertEquals(server.events[1].getString("id"), kept.getString("local_id"))
        assertTrue(kept.getBoolean("submitted"))

        // A minor event waits for the next day; an error does not.
        Journal.record("warning", "slow", "Lent")
        Journal.record("fatal", "anr", "Bloqué")
        Diagnostics.flush(ctx)
        assertEquals(listOf("uncaught", "anr"), server.events.drop(1).map { it.getString("code") })
        assertEquals("slow", Journal.pending().single().getString("code"))
        ctx.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit().putLong("minor_sent", System.currentTimeMillis() - 86_500_000L).apply()
        Diagnostics.flush(ctx)
        assertEquals("slow", server.events.last().getString("code"))
        assertEquals(0, Journal.pendingCount())

        // Switched off by the user: nothing leaves the phone.
        Relay(ctx).vault.set("auto_diagnostics", "false")
        Journal.record("error", "late", "Trop tard")
        Diagnostics.flush(ctx)
        assertEquals(4, server.events.size)
        Relay(ctx).vault.set("auto_diagnostics", "true")
    }
}
