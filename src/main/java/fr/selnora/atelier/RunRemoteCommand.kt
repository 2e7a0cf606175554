/*
 * Any error thrown by the install becomes a negative acknowledgement carrying its message, or
 * "Échec" when it has none.
 */
package fr.selnora.atelier

import fr.selnora.atelier.MainActivity.Atelier
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Installs the Atelier update for a remote command and acknowledges the result.
internal suspend fun runRemoteCommand(
    activity: MainActivity,
    status: MutableState<String>,
    id: String?, scope: CoroutineScope, relay: Relay,
) {
    // Both acknowledgements use id!!, which throws when id is null, after the install attempt.
    runCatching { Atelier.installAtelierUpdate(activity, status) }
        .onSuccess { Atelier.ackCommand(scope, relay, id!!, true, "Mise à jour d’Atelier Patch lancée") }
        .onFailure { Atelier.ackCommand(scope, relay, id!!, false, it.message ?: "Échec") }
}
