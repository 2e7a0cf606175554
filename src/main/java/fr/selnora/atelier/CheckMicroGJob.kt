/*
 * Drives a MicroG update check for the UI: marks it busy, fetches and stores the release, lets
 * notifyIfAllowed act on it, then sets a status message.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState

suspend fun checkMicroGJob(
    activity: MainActivity,
    microGBusy: MutableState<Boolean>,
    microGMessage: MutableState<String>,
    microGRelease: MutableState<MicroGRelease?>,
) {
    microGBusy.value = true
    microGMessage.value = ""
    try {
        val release = microGCheckResult(activity)
        microGRelease.value = release
        // Called before the message is chosen and also receives a null release.
        MicroGUpdates.notifyIfAllowed(activity, release)
        microGMessage.value =
            when {
                release == null -> "GitHub est indisponible. Réessayez plus tard."
                MicroGUpdates.available(activity, release) -> "Version ${release.version} disponible depuis GitHub."
                else -> "MicroG RE est à jour."
            }
    } catch (error: Exception) {
        // Any failure shows its own message, or a fallback text when it has none.
        microGMessage.value = error.message ?: "Vérification impossible."
    } finally {
        // Clearing here keeps the busy flag from sticking after an exception.
        microGBusy.value = false
    }
}
