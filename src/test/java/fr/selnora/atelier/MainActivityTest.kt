/*
 * Drives MainActivity through AtelierPhone, which runs it on a 411×891 dp screen beside a test
 * server and acts on screen controls by id. Each test starts the phone and opens the session
 * before reading routes or controls. The tests navigate routes, pair with the server's code, and
 * send intents such as widget taps, configuration links and refresh links to the running activity.
 * Results are read from the route, from control values and from the server's devices and received
 * requests.
 */
package fr.selnora.atelier

import android.content.Intent
import android.net.Uri
import fr.selnora.host.AtelierPhone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.json.JSONArray
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * Each test gets a new phone, and close() releases it after the test.
     */
    private val phone = AtelierPhone()

    @After fun close() = phone.close()

    @Test
    fun startsFromTheLauncherOnTheApplicationsScreen() {
        phone.start()
        assertTrue(phone.activity is MainActivity)
        phone.op("session.open")
        val state = phone.state()
        assertEquals("applications", state.getString("route"))
        assertEquals(true, phone.control("applications.associate")?.getBoolean("visible"))
    }

    @Test
    fun everyRouteOpensAndBackReturns() {
        phone.start()
        phone.op("session.open")
        // Every settings destination is reached as settings/<id>.
        val routes = listOf("activity", "sources", "originals", "reports", "settings") + settingsDestinations.map { "settings/${it.id}" }
        for (route in routes) {
            assertTrue(route, phone.navigate(route).getBoolean("ok"))
            assertEquals(route, phone.state().getString("route"))
            phone.navigate("back")
            val back = phone.state().getString("route")
            // Back leads from a settings subroute to settings and from any other route to
            // applications. A second back returns from settings to applications.
            assertEquals(route, if (route.startsWith("settings/")) "settings" else "applications", back)
            if (back != "applications") phone.navigate("back")
        }
        assertEquals("applications", phone.state().getString("route"))
        // Installation shows only while APKs are ready; an unknown route is refused.
        assertEquals("UNKNOWN_OR_UNAVAILABLE_ROUTE", phone.navigate("install").getString("error"))
        assertEquals("UNKNOWN_OR_UNAVAILABLE_ROUTE", phone.navigate("settings/nowhere").getString("error"))
    }

    private fun pair(code: String): JSONObject {
        phone.start()
        phone.op("session.open")
        phone.act("applications.associate")
        // pair fills in the association form and returns the join answer.
        phone.act("association.server", "text", phone.server.url)
        // Typed as a link: a bare code of 8 letters and digits would be read as a configuration code.
        phone.act("association.code", "text", "${phone.server.url}/#$code")
        return phone.act("association.join")
    }

    /**
     * Runs one wait step of up to 20 seconds for the target control; its status reads completed
     * once the control appears.
     */
    private fun waitFor(target: String) = phone.op("run", JSONObject().put("steps", JSONArray().put(JSONObject().put("op", "wait").put("target", target).put("timeout_ms", 20_000))))

    @Test
    fun theRightCodePairsAndTheCatalogIsListed() {
        assertTrue(pair(phone.server.pairingCode).getBoolean("ok"))
        // The guide opens after pairing; the user leaves it for later.
        assertEquals("completed", waitFor("guide.later").getString("status"))
        phone.act("guide.later")
        assertEquals("completed", waitFor("app.com.reddit.frontpage").getString("status"))
        assertEquals("applications", phone.state().getString("route"))
        // Pairing adds exactly one device to the server.
        assertEquals("Téléphone associé.", (phone.activity as MainActivity).status.value)
        assertEquals(1, phone.server.devices.size)
    }

    @Test
    fun aGuideLeftForLaterComesBackAtTheNextStart() {
        // The phone is paired and the guide marked not done before start, so the guide's later
        // button shows at once.
        Relay(phone.app).join(phone.server.pairingCode, phone.server.url)
        Vault(phone.app).set("guide_done", "false")
        phone.start()
        phone.op("session.open")
        assertEquals(true, phone.control("guide.later")?.getBoolean("visible"))
    }

    @Test
    fun aWrongCodeShowsTheServersAnswer() {
        pair("WRONG")
        assertEquals("completed", waitFor("feedback.association").getString("status"))
        assertTrue(phone.control("feedback.association")!!.getString("value").contains("Code d’association invalide"))
        assertEquals("settings/association", phone.state().getString("route"))
        assertTrue(phone.server.devices.isEmpty())
    }

    @Test
    fun intentsOpenTheirScreen() {
        phone.start()
        phone.op("session.open")
        // The widget's "open" button, then a notification's settings link, reach the running screen.
        phone.controller.newIntent(Intent("widget-open").putExtra("open_activity", true))
        phone.settle()
        assertEquals("activity", phone.state().getString("route"))
        phone.controller.newIntent(Intent().putExtra("open_settings", true))
        phone.settle()
        assertEquals("settings", phone.state().getString("route"))
        // A configuration link is kept and opens the configuration, with its code filled in.
        phone.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/configure#ABCD-1234")))
        phone.settle()
        // The link's fragment fills in the configuration code field.
        assertEquals(true, phone.control("configuration.code")?.getBoolean("visible"))
    }

    @Test
    fun aConfigurationCodeIsPreviewedThenClaimedOnlyFromItsService() {
        val relay = Relay(phone.app).apply { join(phone.server.pairingCode, phone.server.url) }
        // The server creates a configuration and returns its code.
        val code = JSONObject(relay.request("/api/configurations", "POST", JSONObject().put("name", "Pixel"))).getString("code")
        phone.start()
        phone.op("session.open")
        phone.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/configure#$code")))
        phone.settle()
        // The first import only previews. The second tries to claim the code and is refused with a
        // message naming service.example, the link's host.
        phone.act("configuration.import")
        phone.settle(500)
        assertTrue("Aperçu reçu : importez de nouveau pour appliquer cette configuration." in texts())
        phone.act("configuration.import")
        assertEquals("completed", waitFor("feedback.configuration").getString("status"))
        assertTrue(phone.control("feedback.configuration")!!.getString("value").contains("Ce code provient de service.example"))
    }

    @Test
    fun aRefreshLinkChecksAgainOnceConfirmed() {
        Relay(phone.app).join(phone.server.pairingCode, phone.server.url)
        phone.start()
        phone.op("session.open")
        phone.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/action?type=refresh")))
        assertEquals("completed", waitFor("link.confirm").getString("status"))
        // Sync requests are counted before confirming, so a higher count afterwards shows that a
        // new sync took place.
        val syncs = phone.server.received.count { it == "GET /api/sync" }
        phone.act("link.confirm")
        // Waits until the status shows the refreshed message.
        phone.settleUntil { (phone.activity as MainActivity).status.value == "État actualisé." }
        assertEquals("État actualisé.", (phone.activity as MainActivity).status.value)
        assertTrue(phone.server.received.count { it == "GET /api/sync" } > syncs)
    }
}
