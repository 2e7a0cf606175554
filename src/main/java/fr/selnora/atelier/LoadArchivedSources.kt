package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Lit les sources archivées hors thread principal et les place dans l'état de l'écran sources. */
suspend fun loadArchivedSources(relay: Relay, archived: MutableState<List<JSONObject>?>) {
    // The fetch runs on the IO dispatcher; the state is assigned after returning to the caller's
    // context.
    withContext(Dispatchers.IO) { fetchArchived(relay) }.let { archived.value = it }
}
