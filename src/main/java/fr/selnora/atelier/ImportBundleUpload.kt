/*
 * Runs the relay's source upload on the IO dispatcher, suspending the caller.
 */
package fr.selnora.atelier

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importBundleUpload(relay: Relay, uri: Uri) =
    withContext(Dispatchers.IO) { relay.uploadSource(uri) }
