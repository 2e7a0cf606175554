/*
 * Runs a MicroG release install while driving three UI states: the busy flag, the status message,
 * and whether the prompt stays shown.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState

suspend fun installMicroGRelease(
    activity: MainActivity,
    release: MicroGRelease,
    microGBusy: MutableState<Boolean>,
    microGMessage: MutableState<String>,
    showMicroGPrompt: MutableState<Boolean>
) {
    microGBusy.value = true
    microGMessage.value = "Téléchargement et vérification de l’APK officiel…"
    try {
        val message = MicroGUpdates.install(activity, release)
        microGMessage.value = message
        // The prompt closes only on success; on failure it stays open and shows the exception
        // message.
        showMicroGPrompt.value = false
    } catch (exception: Exception) {
        microGMessage.value = exception.message ?: "Installation MicroG RE impossible."
    } finally {
        microGBusy.value = false
    }
}
