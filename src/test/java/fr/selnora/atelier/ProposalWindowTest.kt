package fr.selnora.atelier

import android.os.Build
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
    private fun at(day: Int, hour: Int, minute: Int = 0) =
        LocalDateTime.of(2025, 6, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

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
        assertTrue(ProposalWindow.valid("00:00", "23:59"))
        for (bad in listOf("8:00", "24:00", "12:60", "12h00", "", " 08:00")) assertFalse(bad, ProposalWindow.valid(bad, "22:00"))
    }

    @Test
    fun theWindowAppliesOnlyOnceLimited() {
        assertTrue(ProposalWindow.allowed(vault, at(2, 3), "com.reddit.frontpage"))
        limit("08:00", "22:00")
        assertFalse(ProposalWindow.allowed(vault, at(2, 3), "com.reddit.frontpage"))
        assertTrue(ProposalWindow.allowed(vault, at(2, 8), "com.reddit.frontpage"))
        limit("09:00", "09:00")
        assertTrue(ProposalWindow.allowed(vault, at(2, 3), null))
    }

    @Test
    fun eachKindOfAppFollowsItsOwnRules() {
        // Monday only, end of the month: Tuesday the 3rd at 10:00.
        limit("08:00", "22:00", weekday = 1, period = "end")
        val tuesday = at(3, 10)
        assertFalse(ProposalWindow.allowed(vault, tuesday, "com.reddit.frontpage"))
        assertTrue(ProposalWindow.allowed(vault, tuesday, "com.instagram.android"))
        assertFalse(ProposalWindow.allowed(vault, tuesday, "fr.selnora.atelierpatch"))
        assertTrue(ProposalWindow.allowed(vault, at(2, 10), "fr.selnora.atelierpatch.engine"))
        assertFalse(ProposalWindow.allowed(vault, at(2, 10), "com.reddit.frontpage"))
        assertTrue(ProposalWindow.allowed(vault, at(30, 10), "com.reddit.frontpage"))
        assertFalse(ProposalWindow.allowed(vault, at(2, 23), "com.instagram.android"))
    }

    @Test
    fun aRangeAcrossMidnightBelongsToTheDayItStarts() {
        limit("22:00", "02:00", weekday = 1)
        assertTrue(ProposalWindow.allowed(vault, at(2, 23), null))
        assertTrue(ProposalWindow.allowed(vault, at(3, 1, 30), null))
        assertFalse(ProposalWindow.allowed(vault, at(2, 1, 30), null))
        assertFalse(ProposalWindow.allowed(vault, at(3, 2), null))
    }

    @Test
    fun microGFollowsTheHoursOnlyOnAPixel8a() {
        limit("08:00", "22:00", weekday = 1)
        assertTrue(ProposalWindow.allowed(vault, at(3, 3), MicroGUpdates.PACKAGE))
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setDevice("akita")
        assertFalse(ProposalWindow.allowed(vault, at(3, 3), MicroGUpdates.PACKAGE))
        assertTrue(ProposalWindow.allowed(vault, at(3, 10), MicroGUpdates.PACKAGE))
    }

    @Test
    fun theCalendarFollowsTheSourceOfAClone() {
        assertEquals("com.instagram.android", ProposalWindow.calendarPackage(JSONObject().put("package", "com.instagram.clone").put("source_package", "com.instagram.android")))
        assertEquals("com.reddit.frontpage", ProposalWindow.calendarPackage(JSONObject().put("package", "com.reddit.frontpage")))
        assertNull(ProposalWindow.calendarPackage(JSONObject()))
    }
}
