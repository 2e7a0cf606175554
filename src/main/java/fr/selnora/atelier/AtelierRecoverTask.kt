/*
 * Asks TaskRecovery to recover or restart a task and puts its message, or a default notice when
 * blank, into status; the finally block removes the id from recoveryBusy even when the request
 * throws.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState

suspend fun recoverTask(
    activity: MainActivity,
    id: String,
    restart: Boolean,
    status: MutableState<String>,
    recoveryBusy: MutableState<Set<String>>
) {
    try {
        status.value = TaskRecovery.request(activity, id, restart).optString("message").ifBlank { "Demande reçue · suivi dans Activité." }
    } finally {
        recoveryBusy.value -= id
    }
}
