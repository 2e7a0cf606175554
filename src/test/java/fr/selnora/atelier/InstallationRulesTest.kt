/*
 * Checks two rules. InstallationRequests stores a pending job id, refuses a package name and reads
 * back as empty once cleared. compareAppVersions orders versions by numbers and then by suffix,
 * and OlderCandidate builds its message from those comparisons.
 */
package fr.selnora.atelier

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InstallationRulesTest {
    @Test fun installRequestNamesOneJob() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val id = "0123456789abcdef0123456789abcdef"
        InstallationRequests.set(app, id)
        assertEquals(id, InstallationRequests.pending(app))
        assertTrue(runCatching { InstallationRequests.set(app, "com.example.notes") }.isFailure)
        InstallationRequests.clear(app)
        assertEquals("", InstallationRequests.pending(app))
    }

    @Test fun versionsCompareByNumbersThenBySuffix() {
        // Parts compare as numbers, so 10 ranks above 9 in the second part.
        assertTrue(compareAppVersions("19.10.2", "19.9.40") > 0)
        // A leading v and missing trailing zero parts do not change the result.
        assertEquals(0, compareAppVersions("v2.0.0", "2.0"))
        // A release ranks above its own suffixed prerelease.
        assertTrue(compareAppVersions("2.0", "2.0-beta2") > 0)
        // Numbers inside suffixes also compare as numbers, so beta10 ranks above beta9.
        assertTrue(compareAppVersions("2.0-beta10", "2.0-beta9") > 0)
        // Build 20 is under the installed 30. When the proposed version 2.1 is newer than 2.0, the
        // message blames the build number; when it is older, the message names the version.
        assertTrue(OlderCandidate("com.example.notes", 30, 20, "2.0", "2.1").message!!.startsWith("Android refuse le numéro de build 20"))
        assertTrue(OlderCandidate("com.example.notes", 30, 20, "2.1", "2.0").message!!.startsWith("La version proposée 2.0"))
    }
}
