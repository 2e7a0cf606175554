/*
 * Runs ReadyUpdates.reconcile on the IO dispatcher, suspending the caller until it finishes.
 */
package fr.selnora.atelier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun reconcileReadyUpdates(activity: MainActivity) {
    withContext(Dispatchers.IO) { ReadyUpdates.reconcile(activity) }
}
