/*
 * Checks Relay's pairing and its error reporting against a fresh AtelierServer for each test. A
 * good join stores the address and token in the vault, and later calls carry them. A wrong code
 * fails with 401 and changes nothing. An HTTP error reaches the caller as a RelayHttpException
 * carrying the status and the server's message.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fr.selnora.host.AtelierServer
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
class RelayTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = AtelierServer().start()

    @After fun stop() = server.stop()

    @Test
    fun joinStoresTheSessionAndLaterCallsCarryItsToken() {
        val relay = Relay(ctx)
        // Even with a trailing slash given here, the stored address must equal server.url without
        // it.
        relay.join(server.pairingCode, server.url + "/")
        val (address, token) = relay.vault.credentials()
        assertEquals(server.url, address)
        assertEquals(server.devices.keys.single(), relay.vault.get("device"))
        // The session token is issued by the server and differs from the pairing code used to
        // obtain it.
        assertTrue(token.isNotBlank() && token != server.pairingCode)
        relay.request("/api/me", "PUT", JSONObject().put("theme", "dark"))
        assertEquals("dark", JSONObject(relay.request("/api/me")).getString("theme"))
    }

    @Test
    fun aWrongCodeFailsWith401AndLeavesTheVaultAsItWas() {
        val relay = Relay(ctx)
        // The credentials are read before the failed join to show that the join left them
        // untouched.
        val before = relay.vault.credentials()
        val error = runCatching { relay.join("WRONGCODE", server.url) }.exceptionOrNull() as RelayHttpException
        assertEquals(401, error.statusCode)
        assertEquals("Serveur HTTP 401 : Code d’association invalide", error.message)
        assertEquals(before, relay.vault.credentials())
        assertEquals("", relay.vault.get("device"))
    }

    @Test
    fun anHttpErrorReachesTheCallerWithItsStatus() {
        val relay = Relay(ctx)
        relay.join(server.pairingCode, server.url)
        val error = runCatching { runBlocking { loadCompatibleVersions(relay, "com.example.absent", JSONObject()) } }
            .exceptionOrNull() as RelayHttpException
        assertEquals(404, error.statusCode)
        assertEquals("Serveur HTTP 404 : Application inconnue : com.example.absent", error.message)
    }
}
