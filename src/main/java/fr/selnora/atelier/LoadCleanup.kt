/*
 * Loads the maintenance data on an IO thread into cleanup, then preselects the id of every listed
 * candidate.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loadCleanup(
    relay: Relay,
    cleanup: MutableState<JSONObject?>,
    cleanupSelected: MutableState<Set<String>>
) {
    val maintenance = withContext(Dispatchers.IO) { fetchMaintenance(relay) }
    cleanup.value = maintenance
    // Toutes les candidates sont cochées par défaut.
    cleanupSelected.value =
        maintenance.optJSONArray("candidates")?.objects()
            ?.map { it.getString("id") }?.toSet() ?: emptySet()
}
