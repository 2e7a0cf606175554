/*
 * Runs the archive request on the IO dispatcher, then writes a French notice and clears the
 * cleanup state once the request returns.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Archive hors thread principal, annonce le résultat et vide l'état de nettoyage. */
suspend fun archiveAndNotify(
    relay: Relay,
    ids: List<String>,
    noticeDelegate: MutableState<String>,
    cleanupDelegate: MutableState<JSONObject?>,
) {
    val result = withContext(Dispatchers.IO) { archiveSources(relay, ids) }
    // A response without an "archived" array counts as zero.
    val count = result.optJSONArray("archived")?.length() ?: 0
    // A count of 0 or 1 keeps both words singular; 2 or more adds "s" to each.
    noticeDelegate.value = "$count source${if (count > 1) "s" else ""} archivée${if (count > 1) "s" else ""}."
    cleanupDelegate.value = null
}
