package fr.selnora.atelier

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun preparationRecipeSummary(recipe: JSONObject): String {
    // For example, version 3 and patch_version 12 on "dev" give "Application 3 · patchs 12 ·
    // Développement".
    val version = preparationReportValue(recipe, "version")?.let { "Application $it" } ?: "Version non déterminée"
    val patches = preparationReportValue(recipe, "patch_version") ?: "—"
    // Any value other than "dev", including a missing one, counts as Stable.
    val channel = if (preparationReportValue(recipe, "patch_channel") == "dev") "Développement" else "Stable"
    return "$version · patchs $patches · $channel"
}

@Composable
fun IncidentDialog(
    incident: JSONObject,
    relay: Relay,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    onRecover: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on local_id, so opening another incident resets the edited comment instead of carrying
    // over the previous one's text.
    val comment = remember(incident.optString("local_id")) { mutableStateOf(incident.optString("comment")) }
    val report = remember(incident.optString("local_id")) { mutableStateOf(incident.optJSONObject("report")) }
    // Show the stored report first, then replace it with the server copy when one can be fetched.
    LaunchedEffect(incident.optString("server_id")) {
        incident.optJSONObject("report")?.let { report.value = it }
        val serverId = incident.optString("server_id")
        // Without a server_id there is no server copy to fetch.
        if (serverId.isBlank()) return@LaunchedEffect
        // A failed fetch is ignored and the stored report stays on screen.
        runCatching { withContext(Dispatchers.IO) { relay.incidentReport(serverId) } }
            .onSuccess { report.value = it }
    }
    val input = remember { mutableStateOf("") }
    val confirming = remember { mutableStateOf(false) }
    val working = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val analysis = report.value?.optJSONObject("analysis")
    // A missing report or body counts as not client-origin.
    val clientOrigin = report.value?.optJSONObject("body")?.optString("origin") == "client"
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            IncidentDialogConfirmButton(
                clientOrigin, onDismiss, scope, report, context, incident, comment, onChanged, working, error,
            )
        },
        dismissButton = { IncidentDialogDismissButton(onDismiss) },
        title = { Text(if (clientOrigin) "Diagnostic Android" else "Rapport de préparation") },
        text = {
            IncidentDialogText(
                incident, analysis, clientOrigin, onRecover, context, onChanged, onDismiss, comment, scope, relay,
                report, working, confirming, input, error,
            )
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}

// Runs a dialog action in the background, flagging it as in progress and keeping the failure message.
private fun incidentTask(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    block: suspend () -> Unit,
) {
    scope.launch {
        working.value = true
        try {
            block()
        } catch (e: Exception) {
            // An exception without a message falls back to the pending-network text.
            error.value = e.message ?: "Envoi en attente du réseau"
        } finally {
            // Runs after a failure too, so the dialog never stays stuck in the working state.
            working.value = false
        }
    }
}
