package fr.selnora.atelier

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProposalWindowTest {
    private val vault = Vault(ApplicationProvider.getApplicationContext())

    // 2025-06-02 is a Monday.
    private fun ok(day: Int, hour: Int, pkg: String? = "com.reddit.frontpage", minute: Int = 0) = ProposalWindow.allowed(
        vault, LocalDateTime.of(2025, 6, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), pkg)

    private fun limit(start: String, end: String, weekday: Int = 0, period: String = "month") {
        vault.set("proposal_limit", "true")
        vault.set("proposal_start", start)
        vault.set("proposal_end", end)
        vault.set("proposal_weekday", "$weekday")
        vault.set("proposal_period", period)
    }

    @Test
    fun timesAreTwentyFourHourHhMm() {
        assertTrue(ProposalWindow.valid("08:00", "22:00"))
        for (bad in listOf("8:00", "24:00", "12:60", "12h00", "")) assertFalse(bad, ProposalWindow.valid(bad, "22:00"))
    }

    @Test
    fun theWindowAppliesOnlyOnceLimited() {
        assertTrue(ok(2, 3))
        limit("08:00", "22:00")
        assertFalse(ok(2, 3))
        assertTrue(ok(2, 8))
        limit("09:00", "09:00")
        assertTrue(ok(2, 3, null))
    }

    @Test
    fun eachKindOfAppFollowsItsOwnRules() {
        // Monday only, end of the month: Tuesday the 3rd at 10:00.
        limit("08:00", "22:00", weekday = 1, period = "end")
        assertFalse(ok(3, 10))
        assertTrue(ok(3, 10, "com.instagram.android"))
        assertFalse(ok(3, 10, "fr.selnora.atelierpatch"))
        assertTrue(ok(2, 10, "fr.selnora.atelierpatch.engine"))
        assertFalse(ok(2, 10))
        assertTrue(ok(30, 10))
    }

    @Test
    fun aRangeAcrossMidnightBelongsToTheDayItStarts() {
        limit("22:00", "02:00", weekday = 1)
        assertTrue(ok(2, 23))
        assertTrue(ok(3, 1, minute = 30))
        assertFalse(ok(2, 1, minute = 30))
        assertFalse(ok(3, 2))
    }

    @Test
    fun microGFollowsTheHoursOnlyOnAPixel8a() {
        limit("08:00", "22:00", weekday = 1)
        assertTrue(ok(3, 3, MicroGUpdates.PACKAGE))
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setDevice("akita")
        assertFalse(ok(3, 3, MicroGUpdates.PACKAGE))
        assertTrue(ok(3, 10, MicroGUpdates.PACKAGE))
    }

    @Test
    fun theCalendarFollowsTheSourceOfAClone() {
        assertEquals("com.instagram.android", ProposalWindow.calendarPackage(JSONObject().put("package", "com.instagram.clone").put("source_package", "com.instagram.android")))
        assertEquals("com.reddit.frontpage", ProposalWindow.calendarPackage(JSONObject().put("package", "com.reddit.frontpage")))
        assertNull(ProposalWindow.calendarPackage(JSONObject()))
    }
}
