/*
 * Uploads a picked source file through the relay off the main thread and returns the relay's
 * string result.
 */
package fr.selnora.atelier

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importSourceUpload(relay: Relay, uri: Uri): String = withContext(Dispatchers.IO) { relay.uploadSource(uri) }
