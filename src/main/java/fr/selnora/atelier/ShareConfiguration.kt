package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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
    // Clears any earlier message so only this attempt's failure is shown.
    sharing.value = true; error.value = ""
    try {
        val prefs = JSONObject()
        for (k in listOf("hours", "background_mode", "auto_diagnostics", "bubble")) prefs.put(k, relay.vault.get(k))
        prefs.put("theme", Appearance.get(ctx, "theme", "system")).put("dynamic", Appearance.get(ctx, "dynamic", "true"))
        // The request runs on the IO dispatcher, and shared is assigned only when the response
        // parses, so a failure keeps the previous value.
        shared.value = withContext(Dispatchers.IO) {
            JSONObject(
                relay.request(
                    "/api/configurations", "POST",
                    JSONObject().put("name", "Configuration de ${Build.MODEL}").put("preferences", prefs)
                )
            )
        }
    } catch (ex: Exception) {
        // Exceptions without a message still show text.
        error.value = ex.message ?: "Partage indisponible"
    } finally {
        sharing.value = false
    }
}

/**
 * The "configuration" settings: this phone's configuration shared as a code and link (sent or
 * revoked), and the guide that follows a configuration (key, permissions, MicroG RE, then the
 * server is told the setup is complete).
 */
@Composable
fun ConfigurationSettings(activity: MainActivity) {
    val relay = activity.relay
    val vault = relay.vault
    val scope = rememberCoroutineScope()
    val sharing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val shared = remember { mutableStateOf<JSONObject?>(null) }
    Card {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Configuration de ce téléphone", style = MaterialTheme.typography.titleLarge)
            Text(if (vault.get("configuration_complete") == "true") "Configuration importée depuis un code." else "Configuration faite sur ce téléphone.", style = MaterialTheme.typography.bodySmall)
            val current = shared.value
            if (current == null) {
                AgentButton("settings.configuration.share", "Partager ma configuration", { scope.launch { shareConfiguration(relay, activity, sharing, error, shared) } }, enabled = !sharing.value, content = shareConfigLabel)
            } else {
                Text("Code : ${current.optString("code")}", style = MaterialTheme.typography.titleMedium)
                Text(current.optString("link"), style = MaterialTheme.typography.bodySmall)
                AgentOutlinedButton("settings.configuration.send", "Envoyer le lien", {
                    activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, current.optString("link")), null))
                }, content = sendLinkLabel)
                AgentTextButton("settings.configuration.revoke", "Révoquer ce code", { scope.launch { deleteConfiguration(relay, current, shared, error) } }, content = revokeCodeLabel)
            }
            if (error.value.isNotEmpty()) AgentFeedback("Configuration", error.value)
        }
    }
    ConfigurationGuide(activity)
}

@Composable
private fun ConfigurationGuide(activity: MainActivity) {
    val relay = activity.relay
    val vault = relay.vault
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val step = remember { mutableIntStateOf(vault.get("guide_step", "0").toIntOrNull() ?: 0) }
    val automatic = remember { mutableStateOf(vault.get("setup_automatic", "true") == "true") }
    var done by remember { mutableStateOf(vault.get("guide_done") == "true") }
    // The step is kept, so the guide resumes where it was left.
    SideEffect { vault.set("guide_step", step.intValue.toString()) }
    Card {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Prise en main", style = MaterialTheme.typography.titleLarge)
            if (done && vault.get("setup_pending") != "true") {
                Text("Guide terminé. Le suivi des mises à jour est en place.", style = MaterialTheme.typography.bodySmall)
                AgentTextButton("guide.restart", "Revoir le guide", { done = false; step.intValue = 0 })
                return@Column
            }
            when (step.intValue) {
                0 -> {
                    Text("1. Clé de signature : les APK patchés sont signés sur ce téléphone.")
                    AgentButton("guide.key", "Créer une clé pour ce téléphone", { scope.launch { guideTick(busy, vault, step, error) } }, enabled = !busy.value, content = createKeyForPhoneLabel)
                }
                1 -> {
                    Text("2. Autorisations : notifications, installation d’APK et arrière-plan.")
                    AgentOutlinedButton("guide.permissions", "Configurer les autorisations", { activity.navigate("settings/background") }, content = configurePermissionsLabel)
                    AgentButton("guide.next", "Continuer", { step.intValue = 2 })
                }
                else -> {
                    Text("3. Les applications Google patchées ont besoin de MicroG RE.")
                    AgentOutlinedButton("guide.microg", "Dépendance Google : MicroG-RE", { activity.navigate("settings/updates") }, content = microGDependencyLabel)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Préparer automatiquement les mises à jour", Modifier.weight(1f))
                        AgentSwitch("guide.automatic", "Préparer automatiquement les mises à jour", automatic.value, { automatic.value = it; vault.set("setup_automatic", it.toString()) })
                    }
                    AgentButton("guide.finish", "Terminer la configuration", {
                        scope.launch { guideConfirm(vault, activity, { done = true; step.intValue = 0 }, busy, error, relay, automatic) }
                    }, enabled = !busy.value)
                }
            }
            if (step.intValue > 0) AgentTextButton("guide.previous", "Précédent", { step.intValue-- }, content = previousLabel)
            if (error.value.isNotEmpty()) AgentFeedback("Guide", error.value)
        }
    }
}
