/*
 * Imports a signing key off the main thread, then reports its certificate prefix.
 */
package fr.selnora.atelier

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importKeySteps(
    relay: Relay,
    activity: MainActivity,
    uri: Uri,
    alias: MutableState<String>,
    storePw: MutableState<String>,
    keyPw: MutableState<String>,
    keyStatus: MutableState<String>,
) {
    // Reading, size check and vault import all run on IO; any failure throws before keyStatus
    // changes.
    withContext(Dispatchers.IO) { importKeyBytes(activity, uri, relay, alias, storePw, keyPw) }
    keyStatus.value = "Clé importée · ${relay.vault.certificate().take(16)}…"
}
