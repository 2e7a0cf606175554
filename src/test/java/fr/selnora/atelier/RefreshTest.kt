/*
 * Exercises MainActivity.refreshAll against the phone's server and counts the requests the server
 * logs by method and path. The tests cover the guards under which a refresh sends nothing, and
 * which endpoints are fetched on every call versus only the first time or when forced. They also
 * cover how failures are counted and how server commands are acknowledged.
 */
package fr.selnora.atelier

import fr.selnora.host.AtelierPhone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    private val phone = AtelierPhone()
    private val activity get() = phone.activity as MainActivity

    @After fun close() = phone.close()

    /**
     * Counts exact matches of a "METHOD path" line in the server's log of received requests.
     */
    private fun calls(request: String) = phone.server.received.count { it == request }

    private fun paired(): MainActivity {
        phone.start()
        Relay(phone.app).join(phone.server.pairingCode, phone.server.url)
        return activity
    }

    @Test
    fun nothingIsAskedBeforePairingOrDuringAnotherRefresh() {
        phone.start()
        runBlocking { activity.refreshAll(force = true) }
        assertTrue(phone.server.received.isEmpty())
        Relay(phone.app).join(phone.server.pairingCode, phone.server.url)
        // With syncRunning already true, the forced refresh sends nothing, so the only request
        // logged is the join.
        activity.syncRunning.value = true
        runBlocking { activity.refreshAll(force = true) }
        assertEquals(listOf("POST /api/devices/join"), phone.server.received.toList())
    }

    @Test
    fun catalogAndSettingsAreFetchedFirstThenOnlyWhenForced() {
        val activity = paired()
        Relay(phone.app).request("/api/profiles/com.reddit.frontpage", "PUT", JSONObject().put("selection", org.json.JSONArray().put("hide-ads")))
        runBlocking { activity.refreshAll() }
        assertTrue(activity.catalog.value.getJSONObject("apps").has("com.reddit.frontpage"))
        assertEquals("com.reddit.frontpage", activity.profiles.value.single().getString("package"))
        assertTrue(activity.lastSync.longValue > 0)
        runBlocking { activity.refreshAll() }
        // After two plain refreshes, sync has been asked twice while catalog and me were asked
        // only on the first; force asks them again.
        assertEquals(2, calls("GET /api/sync"))
        assertEquals(1, calls("GET /api/catalog"))
        assertEquals(1, calls("GET /api/me"))
        runBlocking { activity.refreshAll(force = true) }
        assertEquals(2, calls("GET /api/catalog"))
        assertEquals(2, calls("GET /api/me"))
    }

    @Test
    fun failuresAreCountedAndThrownAndCommandsAcknowledgedOnce() {
        val activity = paired()
        val command = phone.server.command("unknown_command")
        runBlocking { activity.refreshAll() }
        // Gives the phone time to handle and acknowledge the command before the checks.
        phone.settle(300)
        assertTrue(command.getString("id") in activity.handledCommands.value)
        assertTrue(phone.server.commands.isEmpty())
        assertEquals(1, calls("POST /api/commands/${command.getString("id")}/ack"))
        phone.server.stop()
        // Each refresh must throw once the server is stopped. Two failures bring syncFailureCount
        // to 2 and leave syncRunning false.
        repeat(2) {
            try {
                runBlocking { activity.refreshAll() }
                fail("A refresh without its server must fail")
            } catch (expected: Exception) {
            }
        }
        assertEquals(2, activity.syncFailureCount.intValue)
        assertFalse(activity.syncRunning.value)
    }
}
