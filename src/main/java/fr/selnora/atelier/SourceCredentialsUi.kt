/*
 * Shows a GitHub private-access button and dialog for one source, skipping the source with id
 * "official" and any source whose locator lacks "github.com". Dialog state is kept per source id.
 * Save, test and remove each run through task, which raises a busy flag that disables the controls
 * and puts any relay failure into the shared message line. Saving sends the token to the relay and
 * then writes it to the vault, removing deletes it on the relay and then blanks the vault entry,
 * and testing shows the relay's diagnostic.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun SourceCredentialSettings(source: JSONObject, relay: Relay) {
    val id = source.optString("id")
    if (id == "official") return
    val locator = source.optString("locator")
    if (!locator.contains("github.com", ignoreCase = true)) return
    val scope = rememberCoroutineScope()
    // Every remember is keyed by id, so when the composable is reused for another source, the
    // dialog, token, message and busy flag start fresh.
    var open by remember(id) { mutableStateOf(false) }
        var token by remember(id) { mutableStateOf("") }
    // Either signal marks the source as configured. For example,
    // {"authentication":{"configured":false}} with a vault entry "abc" still gives true.
    var configured by remember(id) { mutableStateOf(source.optJSONObject("authentication")?.optBoolean("configured") == true || relay.vault.get("source_token_$id").isNotBlank()) }
    var message by remember(id) { mutableStateOf("") }
    var busy by remember(id) { mutableStateOf(false) }
    AgentTextButton(
        id = "source.$id.credential.open",
        label = "Accès privé GitHub",
        onClick = { open = true }
    ) { Text(if (configured) "Accès privé GitHub · configuré" else "Configurer un accès privé GitHub") }
    if (open) {
        AlertDialog(
            onDismissRequest = { if (!busy) { open = false; token = "" } },
            confirmButton = {
                AgentTextButton("source.$id.credential.save", "Enregistrer le jeton GitHub", {
                    // The token is copied before switching threads so the request sends the value
                    // present at tap time. If the PUT throws, the vault write and the state
                    // updates that follow are skipped, and task shows the error text instead.
                    task(scope, { busy = it }, { message = it }) { val secret = token; withContext(Dispatchers.IO) {
                        relay.request("/api/sources/$id/credential", "PUT", JSONObject().put("token", secret))
                        relay.vault.set("source_token_$id", secret)
                    }; configured = true; token = ""; message = "Accès enregistré. Vous pouvez maintenant le tester." }
                }, enabled = token.isNotBlank() && !busy) { Text("Enregistrer") }
            },
            dismissButton = { AgentTextButton("source.$id.credential.close", "Fermer l’accès privé", { open = false; token = "" }, enabled = !busy) { Text("Fermer") } },
            title = { Text("Accès privé GitHub") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Utilisez un jeton de lecture limité à ce dépôt. Il sera conservé chiffré sur ce téléphone et transmis au VPS pour les traitements de cette source.")
                    Text(if (configured) "Un accès est enregistré. Sa valeur ne sera pas affichée." else "Aucun accès enregistré.")
                    // Input is trimmed on every change, so surrounding spaces never reach the
                    // relay or the vault.
                    AgentOutlinedTextField("source.$id.credential.token", "Jeton GitHub", true, token, { token = it.trim() }, Modifier.fillMaxWidth(), !busy, { Text("Jeton GitHub") }, true, visualTransformation = PasswordVisualTransformation())
                    AgentOutlinedButton("source.$id.credential.test", "Tester l’accès GitHub", {
                        // The shown text falls back from the response's "message" to its "status",
                        // then to a fixed default. A non-JSON reply fails in the JSONObject
                        // constructor and ends up as the generic error message.
                        task(scope, { busy = it }, { message = it }) { val diagnostic = withContext(Dispatchers.IO) { JSONObject(relay.request("/api/sources/$id/credential/test", "POST", JSONObject())) }; message = diagnostic.optString("message", diagnostic.optString("status", "Vérification terminée.")) }
                    }, enabled = configured && !busy) { Text("Tester") }
                    if (configured) AgentTextButton("source.$id.credential.remove", "Retirer le jeton GitHub", {
                        // Blanking the vault entry counts as removal, because the configured check
                        // at startup uses isNotBlank.
                        task(scope, { busy = it }, { message = it }) { withContext(Dispatchers.IO) { relay.request("/api/sources/$id/credential", "DELETE"); relay.vault.set("source_token_$id", "") }; configured = false; message = "Accès retiré pour cette source." }
                    }, enabled = !busy) { Text("Retirer") }
                    if (message.isNotBlank()) Text(message)
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        )
    }
}

// Runs the block while flagged busy and turns relay failures into a user message.
private fun task(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setMessage: (String) -> Unit,
    block: suspend () -> Unit
) {
    scope.launch {
        setBusy(true)
        try {
            block()
        } catch (error: Exception) {
            // Only RelayHttpException carries a status. Any other exception, or a status other
            // than 401 or 403, gets the generic reconnect message.
            val status = (error as? RelayHttpException)?.statusCode
            setMessage(when {
                status == 401 -> "Jeton refusé ou expiré."
                status == 403 -> "Accès refusé : vérifiez les droits du dépôt."
                else -> "Vérification indisponible. Réessayez après reconnexion."
            })
        } finally {
            // Runs on success and failure alike, so the buttons and dialog dismissal are enabled
            // again once the block ends.
            setBusy(false)
        }
    }
}
