package fr.selnora.atelier

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fr.selnora.shared.Journal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AtelierApplicationTest {
    private val app = ApplicationProvider.getApplicationContext<Context>() as AtelierApplication
    private val prefs = app.getSharedPreferences("client-updates", Context.MODE_PRIVATE)

    private fun build(code: Long) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = code
    }

    @Test
    fun theJournalIsInstalledAndMasksTheToken() {
        Vault(app).setSession("http://127.0.0.1:9", "jeton-de-session-123", "device")
        Journal.record("warning", "test_start", "Échec avec jeton-de-session-123")
        assertEquals("Échec avec [jeton masqué]", Journal.pending().single { it.getString("code") == "test_start" }.getString("message"))
        assertFalse(prefs.getBoolean("installing", true))
    }

    @Test
    fun aControllerUpdateBringsTheEnginePromptBack() {
        build(41)
        assertTrue(ClientUpdates.launchInstaller(app, "controller"))
        prefs.edit().putBoolean("installing", true).putBoolean("dismissed_engine", true).apply()
        // Restarted without an update: no prompt, the marker is spent.
        app.onCreate()
        assertFalse(prefs.getBoolean("installing", true) || prefs.contains("prompt_engine_after_controller") || prefs.contains("controller_install_from"))
        ClientUpdates.launchInstaller(app, "controller")
        build(42)
        app.onCreate()
        assertTrue(prefs.getBoolean("prompt_engine_after_controller", false))
        assertFalse(prefs.contains("dismissed_engine") || prefs.contains("controller_install_from"))
    }
}
