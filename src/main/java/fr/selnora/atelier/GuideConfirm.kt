/*
 * Finishes the guided setup: a pending setup is first completed on the server off the main thread,
 * then the guide is marked done locally, tracking is restored and the screen closes. Any exception
 * becomes the shown error, and busy is reset in every case.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// guideConfirm confirms the guide.
suspend fun guideConfirm(vault: Vault, ctx: Context, close: () -> Unit, busy: MutableState<Boolean>, error: MutableState<String>, relay: Relay, resumeAutomatic: MutableState<Boolean>) {
    setGuideBusy(busy, true)
    setGuideError(error, "")
    try {
        if (vault.get("setup_pending") == "true") {
            // A pending setup is completed on the backend before it is cleared locally.
            withContext(Dispatchers.IO) { guideResumeRequest(relay, vault, resumeAutomatic) }
        }
        // These flags are written only after the server call succeeds, so a failed call leaves
        // setup_pending at "true" and confirming again retries it.
        vault.set("setup_pending", "false")
        vault.set("guide_done", "true")
        vault.set("guide_step", "0")
        TrackingWatchdog.restore(ctx, true)
        close()
    } catch (e: Exception) {
        setGuideError(error, e.message ?: "Connexion nécessaire pour confirmer la configuration. Vous pouvez reprendre plus tard.")
    } finally {
        setGuideBusy(busy, false)
    }
}
