/*
 * Checks, under Robolectric, how the controller hands a patch job to the engine companion and what
 * comes back. Each test passes a source file that is not an APK to companionPatch and reads the
 * exception it throws. One test installs the journal and the companion, checks the engine's
 * failure message, then collects the engine's journal through Diagnostics.engineLogs. The other
 * checks the refusals when no companion is installed and when the companion's package has a
 * different signature.
 */
package fr.selnora.atelier

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import fr.selnora.host.EngineCompanion
import fr.selnora.shared.Journal
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EngineClientTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The file holds plain text, so the engine's check of the original fails with its "not a
     * readable APK" message.
     */
    private val source = File(app.cacheDir, "original.apk").apply { writeBytes("pas un APK".toByteArray()) }

    /**
     * Runs companionPatch through drive with no patches and an empty options object, and returns
     * what it threw; the !! makes a call that succeeds fail the test. The tests read the cause of
     * that exception.
     */
    private fun patch() = runCatching { drive { companionPatch(app, source, emptyList(), JSONObject(), app.cacheDir) {} } }.exceptionOrNull()!!

    @Test fun engineFailureComesBackAndItsJournalIsCollectedLater() {
        Journal.install(app, "controller")
        val engine = EngineCompanion.install(app)
        val failure = patch().cause as RemotePatchFailure
        assertEquals("L’original n’est pas un APK lisible", failure.message)
        assertEquals(1, engine.journal.size)
        // The engine keeps one journal entry until engineLogs collects it; after that, its journal
        // is empty and the controller's pending Journal holds an engine_job_failed record.
        drive { Diagnostics.engineLogs(app) }
        assertTrue(engine.journal.isEmpty())
        assertTrue(Journal.pending().any { it.optString("code") == "engine_job_failed" })
    }

    @Test fun missingOrForeignEngineIsNeverHandedTheFiles() {
        // Before EngineCompanion.install no companion is present, so the call fails with the
        // install hint.
        assertEquals("Installez Atelier Patch — Moteur depuis Sources pour préparer sur le téléphone.", patch().cause!!.message)
        val engine = EngineCompanion.install(app)
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = EngineCompanion.PACKAGE; signatures = arrayOf(Signature("0102")) })
        assertEquals("La signature du moteur compagnon n’est pas celle d’Atelier Patch.", patch().cause!!.message)
        // Neither refused call left a recipe with the engine.
        assertTrue(engine.recipes.isEmpty())
    }
}
