/*
 * Runs main-process startup: resets the update flags in "client-updates", checks whether a
 * recorded controller install raised the installed version code, then installs the journal,
 * restores the tracking watchdog and hooks token masking into journal text.
 */
package fr.selnora.atelier

import android.app.Application
import android.os.Build
import fr.selnora.shared.Journal
import java.io.File

class AtelierApplication : Application() {
    private fun isMainProcess(): Boolean {
        val process = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getProcessName()
        } else {
            // Before API 28, reads the process name from /proc, dropping NUL padding; a failed
            // read counts as the main process.
            runCatching {
                File("/proc/self/cmdline").readText().trim('\u0000')
            }.getOrDefault(packageName)
        }
        return process == packageName
    }

    override fun onCreate() {
        super.onCreate()
        if (!isMainProcess()) return
        getSharedPreferences("client-updates", MODE_PRIVATE).edit()
            .putBoolean("installing", false).apply()
        val prefs = getSharedPreferences("client-updates", MODE_PRIVATE)
        val from = prefs.getLong("controller_install_from", 0)
        val installedAfter = ClientUpdates.code(ClientUpdates.installed(this, "controller"))
        if (from > 0) {
            // For example, a recorded 41 and an installed code of 42 set the engine prompt and
            // clear its dismissal; an equal code leaves both alone.
            if (installedAfter > from) prefs.edit()
                .putBoolean("prompt_engine_after_controller", true)
                .remove("dismissed_engine")
                .apply()
            prefs.edit().remove("controller_install_from").apply()
        }
        Journal.install(this, "controller")
        TrackingWatchdog.restore(this)
        // Masks the stored token wherever it appears in journal text.
        Journal.extraRedaction = { text ->
            val token = runCatching { Vault(this).credentials().second }.getOrDefault("")
            if (token.length > 8) text.replace(token, "[jeton masqué]") else text
        }
    }
}
