/*
 * Sends a diagnostic's cancel request on the IO dispatcher, then calls onChanged.
 */
package fr.selnora.atelier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun cancelDiagnostic(
    onChanged: () -> Unit,
    relay: Relay,
    d: JSONObject,
) {
    withContext(Dispatchers.IO) {
        requestCancel(relay, d)
    }
    // Skipped when the request throws, since the exception propagates out.
    onChanged()
}
