/*
 * Builds a shareable configuration from this phone's settings and shows the screen that shares,
 * sends or revokes it. shareConfiguration gathers four vault values plus the theme and dynamic
 * appearance settings, POSTs them under a name built from the device model, and stores the parsed
 * response in shared. ConfigurationSettings keeps the sharing flag, error text and shared response
 * in remembered state and launches share or delete calls on its own coroutine scope. Whether
 * shared is null decides between the share button and the code, link, send and revoke controls.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shares the current managed preferences as a configuration, POSTing them to the
 * relay. A failure is reported on [error], and the in-flight flag is always cleared.
 */
suspend fun shareConfiguration(
    relay: Relay,
    ctx: Context,
    sharing: MutableState<Boolean>,
    error: MutableState<String>,
    shared: MutableState<JSONObject?>,
) {
    // Clearing error removes a message left by an earlier attempt, and the true flag disables the
    // share button so a second POST cannot start while this one runs.
    sharing.value = true; error.value = ""
    try {
        val prefs = JSONObject()
        for (k in listOf("hours", "background_mode", "auto_diagnostics", "bubble")) prefs.put(k, relay.vault.get(k))
        prefs.put("theme", Appearance.get(ctx, "theme", "system")).put("dynamic", Appearance.get(ctx, "dynamic", "true"))
        // The response body must parse as a JSON object; if it does not, the resulting exception
        // lands in the generic catch and shared keeps its old value.
        shared.value = withContext(Dispatchers.IO) {
            JSONObject(
                relay.request(
                    "/api/configurations", "POST",
                    JSONObject().put("name", "Configuration de ${Build.MODEL}").put("preferences", prefs)
                )
            )
        }
    } catch (ex: CancellationException) {
        // Cancellation is rethrown so a cancelled scope stops the coroutine instead of showing its
        // message as an error.
        throw ex
    } catch (ex: Exception) {
        error.value = ex.message ?: "Partage indisponible"
    } finally {
        // This runs on success, failure and cancellation alike, so the share button is always
        // re-enabled.
        sharing.value = false
    }
}

/**
 * The "configuration" settings: a configuration received as a code or link, the guide that
 * follows it (both in the screen's own dialogs), and this phone's configuration shared as a code
 * and link, sent or revoked.
 */
@Composable
fun ConfigurationSettings(activity: MainActivity) {
    val relay = activity.relay
    // This scope is tied to this composable, so a share or revoke still running is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    val sharing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // This state is remembered but not saved, so after the screen is recreated it starts as null
    // and the share button shows again.
    val shared = remember { mutableStateOf<JSONObject?>(null) }
    Card {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Configuration de ce téléphone", style = MaterialTheme.typography.titleLarge)
            Text(if (relay.vault.get("configuration_complete") == "true") "Configuration importée depuis un code." else "Configuration faite sur ce téléphone.", style = MaterialTheme.typography.bodySmall)
            AgentOutlinedButton("settings.configuration.import", "Importer un lien ou un code", { activity.showConfiguration.value = true }, content = importLinkOrCodeLabel)
            AgentOutlinedButton("settings.configuration.guide", "Reprendre le guide", { activity.showGuide.value = true })
            // Copying to a local lets the null check smart-cast and keeps the send and revoke
            // lambdas on this object.
            val current = shared.value
            if (current == null) {
                AgentButton("settings.configuration.share", "Partager ma configuration", { scope.launch { shareConfiguration(relay, activity, sharing, error, shared) } }, enabled = !sharing.value, content = shareConfigLabel)
            } else {
                Text("Code : ${current.optString("code")}", style = MaterialTheme.typography.titleMedium)
                Text(current.optString("link"), style = MaterialTheme.typography.bodySmall)
                AgentOutlinedButton("settings.configuration.send", "Envoyer le lien", {
                    activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, current.optString("link")), null))
                }, content = sendLinkLabel)
                // deleteConfiguration takes the id from this response for its DELETE path and sets
                // shared back to null on success.
                AgentTextButton("settings.configuration.revoke", "Révoquer ce code", { scope.launch { deleteConfiguration(relay, current, shared, error) } }, content = revokeCodeLabel)
            }
            // The share and revoke paths report errors here, but only sharing clears this before
            // its call.
            if (error.value.isNotEmpty()) AgentFeedback("Configuration", error.value)
        }
    }
}
