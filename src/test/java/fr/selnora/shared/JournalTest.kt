package fr.selnora.shared

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class JournalTest {
    @Test
    fun recordKeepsMaskedEventsAndQueuesWarningsOnce() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        Journal.install(ctx, "controller")
        Journal.record("warning", "sync_failed", "token=abcdef123456 refusé", job = "0123456789abcdef0123456789abcdef")
        Journal.record("warning", "sync_failed", "token=abcdef123456 refusé")
        Journal.record("info", "started", "Démarrage")
        val pending = Journal.pending()
        assertEquals(1, pending.size)
        assertEquals(2, pending[0].getInt("occurrences"))
        assertEquals("token=[masqué] refusé", pending[0].getString("message"))
        assertEquals("0123456789abcdef0123456789abcdef", pending[0].getString("job_id"))
        assertEquals(1, Journal.jobTail("0123456789abcdef0123456789abcdef").size)
        assertFalse(Journal.pending(includeWarnings = false).any())
        Journal.acknowledge(setOf(pending[0].getString("id")))
        assertEquals(0, Journal.pendingCount())
        assertTrue(File(ctx.filesDir, "journal").listFiles().orEmpty().isNotEmpty())
    }

    @Test
    fun redactMasksSecretsAddressesAndQueries() {
        assertEquals("Bearer [masqué]", Journal.redact("Bearer abc.def"))
        assertEquals("password=[masqué], ok", Journal.redact("password: hunter2, ok"))
        assertEquals("https://h/p?[paramètres masqués]", Journal.redact("https://h/p?token=1&a=2"))
        assertEquals("https://[identifiants masqués]@h/p", Journal.redact("https://user:pw@h/p"))
        assertEquals("écrire à [adresse masquée]", Journal.redact("écrire à jean@exemple.fr"))
        assertEquals("[clé masquée]", Journal.redact("-----BEGIN RSA PRIVATE KEY-----\nMII\n-----END RSA PRIVATE KEY-----"))
        assertEquals(48_000, Journal.redact("x".repeat(50_000)).length)
    }

    @Test
    fun extraRedactionAppliesAndFallsBackWhenItThrows() {
        try {
            Journal.extraRedaction = { it.replace("longsecretvalue", "[jeton masqué]") }
            assertEquals("a [jeton masqué]", Journal.redact("a longsecretvalue"))
            Journal.extraRedaction = { error("boom") }
            assertEquals("a longsecretvalue", Journal.redact("a longsecretvalue"))
        } finally {
            Journal.extraRedaction = { it }
        }
    }

    @Test
    fun cleanHidesSecretKeysAtEveryDepth() {
        val cleaned = Journal.clean(
            JSONObject()
                .put("api_key", JSONObject().put("a", 1))
                .put("nested", JSONObject().put("Cookie", "c").put("note", "Bearer xyz"))
                .put("list", JSONArray().put(JSONObject().put("token", "t")).put("password=p").put(3)),
        )
        assertEquals("[masqué]", cleaned.getString("api_key"))
        assertEquals("[masqué]", cleaned.getJSONObject("nested").getString("Cookie"))
        assertEquals("Bearer [masqué]", cleaned.getJSONObject("nested").getString("note"))
        val list = cleaned.getJSONArray("list")
        assertEquals("[masqué]", list.getJSONObject(0).getString("token"))
        assertEquals("password=[masqué]", list.getString(1))
        assertEquals(3, list.getInt(2))
    }
}
