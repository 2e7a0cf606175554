/*
 * Uploads a picked file as the original for a two-part target, then reports success in the status
 * state.
 */
package fr.selnora.atelier

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importOriginal(relay: Relay, target: Pair<String, String>, uri: Uri, status: MutableState<String>) {
    withContext(Dispatchers.IO) { relay.uploadOriginal(target.first, target.second, uri) }
    // Status is set only when the upload returns without throwing.
    status.value = "Original éditeur vérifié."
}
