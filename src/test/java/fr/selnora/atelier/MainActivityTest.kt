package fr.selnora.atelier

import fr.selnora.host.AtelierPhone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MainActivityTest {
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
        val routes = listOf("activity", "sources", "originals", "reports", "settings") + settingsDestinations.map { "settings/${it.id}" }
        for (route in routes) {
            assertTrue(route, phone.navigate(route).getBoolean("ok"))
            assertEquals(route, phone.state().getString("route"))
            phone.navigate("back")
            val back = phone.state().getString("route")
            assertEquals(route, if (route.startsWith("settings/")) "settings" else "applications", back)
            if (back != "applications") phone.navigate("back")
        }
        assertEquals("applications", phone.state().getString("route"))
        // Installation shows only while APKs are ready; an unknown route is refused.
        assertEquals("UNKNOWN_OR_UNAVAILABLE_ROUTE", phone.navigate("install").getString("error"))
        assertEquals("UNKNOWN_OR_UNAVAILABLE_ROUTE", phone.navigate("settings/nowhere").getString("error"))
    }
}
