package fr.selnora.atelier

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import fr.selnora.host.AtelierPhone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AgentReceiverTest {
    private val phone = AtelierPhone()

    @After fun close() = phone.close()

    /** What `adb shell am broadcast` prints: the result code, the data, and the "response" extra. */
    private fun broadcast(request: String): Triple<Int, JSONObject, String?> {
        var reply: Triple<Int, JSONObject, String?>? = null
        val intent = Intent().setComponent(ComponentName(phone.app, AgentReceiver::class.java)).putExtra("request", request)
        phone.app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                reply = Triple(resultCode, JSONObject(resultData), getResultExtras(false)?.getString("response"))
            }
        }, null, -1, null, null)
        while (reply == null) phone.settle(20)
        return reply!!
    }

    private fun step(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

    @Test
    fun theAgentDrivesTheScreensOnlyWhileAllowed() {
        phone.start()
        val capabilities = phone.op("capabilities")
        assertEquals(listOf(true, "adb_dump", 30), listOf(capabilities.getBoolean("enabled"), capabilities.getString("transport"), capabilities.getInt("max_steps")))
        phone.op("session.open")
        // A run of steps: to the settings, back with the screen's button, checked on the way; a
        // switch of the reports set by its step's operation.
        val run = phone.op("run", JSONObject().put("steps", JSONArray(listOf(
            step("op" to "navigate", "route" to "settings"),
            step("op" to "assert", "field" to "route", "equals" to "settings"),
            step("op" to "click", "target" to "main.back"),
            step("op" to "assert", "field" to "route", "equals" to "applications"),
            step("op" to "navigate", "route" to "reports"),
            step("op" to "click", "target" to "reports.display.options"),
            step("op" to "wait", "target" to "reports.hide_read"),
            step("op" to "set", "target" to "reports.hide_read", "value" to false),
            step("op" to "assert", "target" to "reports.hide_read", "field" to "value", "equals" to false, "timeout_ms" to 500),
        ))))
        assertEquals(listOf("completed", 9), listOf(run.getString("status"), run.getInt("completed")))

        // Over the broadcast itself: code 0 and the same answer in the extra; another owner is
        // refused while the session lives, and so is a request past 16 KiB.
        val (code, data, extra) = broadcast("""{"op":"capabilities","owner":"adb"}""")
        assertEquals(listOf(0, true, data.toString()), listOf(code, data.getBoolean("ok"), extra))
        val (busyCode, busy, _) = broadcast("""{"op":"session.open","owner":"autre"}""")
        assertEquals(1 to "DEVICE_IN_USE", busyCode to busy.getString("error"))
        assertEquals(1 to "INVALID_REQUEST", broadcast("""{"op":"state","pad":"${"x".repeat(16_384)}"}""").let { it.first to it.second.getString("error") })

        // "Autoriser les tests ADB" off: everything but the capabilities is refused, sessions end.
        AtelierAgent.enable(phone.app, false)
        assertEquals("DIAGNOSTICS_DISABLED", phone.state().getString("error"))
        assertTrue(!phone.op("capabilities").getBoolean("enabled"))
        AtelierAgent.enable(phone.app, true)
        assertEquals("SESSION_REQUIRED", phone.state().getString("error"))
    }
}
