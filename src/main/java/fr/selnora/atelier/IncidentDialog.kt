/*
 * Shows a dialog for one failed preparation incident, followed by helpers that filter package
 * sources and pull source locators out of free text. The dialog renders each field from the
 * incident JSON, the optional analysed report or the locally held preparation state, depending on
 * which one carries it. Network actions call api, which runs the Relay request on the IO
 * dispatcher and parses the answer as a JSONObject. While they run, the actions set the shared
 * loading and taskError states, so buttons are disabled and failures are shown in the dialog. A
 * successful send marks the incident submitted through Incidents before the dialog hides.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The dialog has an empty onDismissRequest, so tapping outside does nothing; only the close, send
 * and hide buttons call onHide. In private mode, the retry button and comment field are hidden,
 * the sent context becomes private_atelier, and details are built from the incident's
 * private_journal instead of being fetched from the server.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun IncidentDialog(
    incident: JSONObject,
    report: JSONObject?,
    privateMode: Boolean,
    onRetry: (String) -> Unit,
    onChanged: () -> Unit,
    onHide: () -> Unit,
    relay: Relay,
) {
    // The context is passed to Incidents and to api from the click handlers below.
    val context = LocalContext.current
    // Coroutines launched on this scope are cancelled when the dialog leaves the composition.
    val scope = rememberCoroutineScope()
    // Like the other remembered states below, this is reset whenever the dialog leaves and
    // re-enters the composition.
    var comment by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var expandedDetails by remember { mutableStateOf(false) }
    var sanitizedReport by remember { mutableStateOf("") }
    // This starts as null and, in this file, is only set by the deep diagnostic action, so job_id,
    // submitted, recipe and diagnostics are read from the incident or report until then.
    var preparation by remember { mutableStateOf<JSONObject?>(null) }
    var taskError by remember { mutableStateOf("") }

    // Runs a background action while showing progress, and reports its failure.
    fun task(block: suspend () -> Unit) {
        // loading stays true for the whole block and is cleared after it ends, whether or not it
        // failed. For example, a lost DNS lookup (UnknownHostException) shows the offline message,
        // while any other exception shows its own message or the generic network text.
        scope.launch {
            loading = true
            taskError = ""
            runCatching { block() }
                .onFailure {
                    taskError = if (it is java.net.UnknownHostException) {
                        "VPS injoignable. Réessayez quand la connexion sera rétablie."
                    } else {
                        it.message ?: "Échec réseau."
                    }
                }
            loading = false
        }
    }

    // Every button id is built from the incident's local_id, so each incident's buttons are
    // distinct.
    AlertDialog(
        onDismissRequest = {},
        dismissButton = {
            AgentTextButton("report.${incident.optString("local_id")}.close", "Fermer", onHide) {
                Text("Fermer")
            }
        },
        confirmButton = {
            AgentButton("report.${incident.optString("local_id")}.confirm", "Envoyer de façon expurgée", {
                // localId is used both as the request_id of the POST and as the key passed to
                // markSubmitted, so the server record and the local incident share it.
                val localId = incident.optString("local_id")
                scope.launch {
                    loading = true
                    taskError = ""
                    runCatching {
                        // The error and stage come from the incident's "local" object and fall
                        // back to empty strings when it is missing. The comment is cut to 4000
                        // characters again here, on top of the limit in the text field.
                        api(context, relay, "/v1/preparation-reports", "POST", JSONObject().apply {
                            put("request_id", localId)
                            put("package", incident.optString("package"))
                            put("error", incident.optJSONObject("local")?.optString("error").orEmpty())
                            put("stage", incident.optJSONObject("local")?.optString("stage").orEmpty())
                            put("context", if (privateMode) "private_atelier" else "atelier")
                            put("user_comment", comment.take(4000))
                        })
                    }.onSuccess {
                        loading = false
                        // The "id" returned by the server becomes the report's id on the stored
                        // incident before the dialog hides.
                        Incidents.markSubmitted(context, localId, it.getString("id"), privateMode)
                        onHide()
                    }.onFailure {
                        loading = false
                        // The offline message mentions deferred sending; the queued incident state
                        // is shown further down as pending.
                        taskError = if (it is java.net.UnknownHostException) {
                            "VPS injoignable. Envoi différé activé."
                        } else {
                            "Échec réseau pendant l'envoi."
                        }
                    }
                }
            }) {
                Text("Envoyer de façon expurgée")
            }
        },
        title = { Text("Rapport de préparation") },
        text = {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Three known package names get display names; any other package is shown as it
                // is.
                Text(
                    when (val packageName = incident.optString("package")) {
                        "com.google.android.youtube" -> "YouTube"
                        "com.google.android.apps.youtube.music" -> "YouTube Music"
                        "com.reddit.frontpage" -> "Reddit"
                        else -> packageName
                    },
                    fontWeight = FontWeight.Bold,
                )
                val status = preparation
                val detailedReport = status?.optJSONObject("body")
                // This finds the first engine patching step whose success is false or absent,
                // since optBoolean defaults to false, and takes its step name.
                val failedStep = detailedReport?.optJSONObject("engine_report")
                    ?.optJSONArray("patchingSteps")
                    ?.objects()
                    ?.firstOrNull { !it.optBoolean("success") }
                    ?.optString("step")
                // Each source is tried in turn until one is not blank: the local stage, the report
                // body stage, the telemetry label, then the failed step. For example, with an
                // empty local stage and a body stage of SIGNING, the line reads "Signature".
                val step = incident.optJSONObject("local")?.optString("stage").orEmpty()
                    .ifBlank { detailedReport?.optString("stage").orEmpty() }
                    .ifBlank { detailedReport?.optJSONObject("telemetry")?.optString("label").orEmpty() }
                    .ifBlank { failedStep.orEmpty() }
                if (step.isNotBlank()) {
                    Text(
                        "Étape : ${
                            when (step) {
                                "ALIGNING" -> "Alignement de l’APK"
                                "REBUILDING" -> "Reconstruction de l’APK"
                                "SIGNING" -> "Signature"
                                "PATCHING" -> "Application des patchs"
                                else -> step
                            }
                        }",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The recipe from the detailed report body wins over the preparation's
                // recipe_summary.
                val recipe = detailedReport?.optJSONObject("recipe")
                    ?: status?.optJSONObject("recipe_summary")
                if (recipe != null) {
                    Text(preparationRecipeSummary(recipe), style = MaterialTheme.typography.bodySmall)
                    // A missing engine version shows a dash, and any mode other than "vps" is
                    // shown as the phone.
                    Text(
                        "Moteur ${preparationReportValue(recipe, "engine_version") ?: "—"} · ${if (preparationReportValue(recipe, "mode") == "vps") "VPS" else "Téléphone"}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (detailedReport?.optBoolean("resolved") == true) {
                    Text("Incident résolu", color = MaterialTheme.colorScheme.primary)
                }
                // The report summary comes first, then the local error, then a generic prompt to
                // send the report.
                Text(
                    report?.optString("summary")
                        ?: incident.optJSONObject("local")?.optString("error")
                        ?: "Le traitement a échoué. Envoyez le rapport pour examiner sa cause.",
                )
                // At most three evidence strings are shown.
                report?.optJSONArray("evidence")?.strings()?.take(3)?.forEach {
                    Text("Preuve : $it", style = MaterialTheme.typography.bodySmall)
                }
                // The confidence values high, medium and low are translated; any other value is
                // shown raw.
                report?.let {
                    Text(
                        "Certitude : ${when (it.optString("confidence")) { "high" -> "élevée"; "medium" -> "moyenne"; "low" -> "faible"; else -> it.optString("confidence") }}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The dependency flag picks the label prefix. The required-by list and the
                    // source line only appear when their data is present; the source line needs a
                    // source_version key.
                    it.optJSONArray("suspects")?.objects()?.forEach { suspect ->
                        Text(
                            (if (suspect.optBoolean("dependency")) "Dépendance en échec : " else "Patch en échec : ") +
                                suspect.optString("name"),
                        )
                        val required = suspect.optJSONArray("required_by_selected")?.strings().orEmpty()
                        if (required.isNotEmpty()) {
                            Text("Nécessaire à : ${required.joinToString()}", style = MaterialTheme.typography.bodySmall)
                        }
                        if (suspect.has("source_version")) {
                            Text(
                                "Source : ${suspect.optString("source_id")} · ${suspect.optString("source_version")}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // The job id comes from the incident first, then from the preparation state.
                val directJobId = incident.optString("job_id")
                    .ifBlank { preparation?.optString("job_id").orEmpty() }
                // Retry is offered only outside private mode and only for an id of exactly 32
                // lowercase hex characters, so an uppercase or shorter id hides the button.
                if (!privateMode && Regex("[a-f0-9]{32}").matches(directJobId)) {
                    AgentOutlinedButton(
                        id = "report.${incident.optString("local_id")}.retry",
                        label = "Relancer cette préparation",
                        onClick = { onRetry(directJobId) },
                        enabled = !loading,
                    ) {
                        RetryPreparationLabel()
                    }
                }
                // Order matters here: the incident is ignored in storage first, then onChanged
                // lets the caller refresh, then the dialog closes.
                AgentTextButton(
                    id = "report.${incident.optString("local_id")}.hide",
                    label = "Masquer ce rapport",
                    onClick = {
                        Incidents.ignore(context, incident)
                        onChanged()
                        onHide()
                    },
                ) {
                    HideReportLabel()
                }
                Text(
                    if (privateMode)
                        "Rapport privé d’Atelier ou du moteur. Aucun journal d’une autre application ni clé n’est envoyé."
                    else
                        "Le rapport contient la recette, les patchs et leurs dépendances, les journaux techniques et les ressources. Les clés et identifiants sont exclus.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each keystroke keeps at most 4000 characters, so a longer paste is truncated.
                if (!privateMode) {
                    AgentOutlinedTextField(
                        id = "featureui.outlinedtextfield.001",
                        contentDescription = "Commentaire facultatif",
                        value = comment,
                        onValueChange = { comment = it.take(4000) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { OptionalCommentLabel() },
                        minLines = 2,
                    )
                }
                // Details are only fetched when the panel is expanded. Collapsing keeps the last
                // text, which stays visible on the next expand until the new fetch replaces it.
                AgentTextButton(
                    id = "featureui.textbutton.002",
                    label = "Rapport reçu sur le VPS · ",
                    enabled = !loading,
                    onClick = {
                        expandedDetails = !expandedDetails
                        if (expandedDetails) {
                            task {
                                // This inner runCatching turns every failure into text in
                                // sanitizedReport, so task's own taskError path is not reached by
                                // these errors.
                                runCatching {
                                    if (privateMode) {
                                        // A missing private_journal makes requireNotNull throw,
                                        // which shows the "cannot fetch" message.
                                        val journal = requireNotNull(incident.optJSONObject("private_journal"))
                                        // The step summary is followed by the journal's head and
                                        // tail sections, if present, separated by blank lines.
                                        patchingReportSummary(
                                            journal.optJSONArray("patchingSteps"),
                                            journal.optString("error").ifBlank { null },
                                        ) + listOfNotNull(
                                            journal.optString("logHead").ifBlank { null }?.let { "Début du journal public :\n$it" },
                                            journal.optString("logTail").ifBlank { null }?.let { "Fin du journal public :\n$it" },
                                        ).joinToString("\n\n")
                                    } else {
                                        // The preparation's report id is preferred; otherwise the
                                        // incident's server_id is fetched under /v1/incidents.
                                        val target = preparation?.optString("id")
                                            ?.let { "/v1/preparation-reports/$it" }
                                            ?: "/v1/incidents/${incident.optString("server_id")}"
                                        // The answer is shown pretty-printed with an indent of two
                                        // spaces.
                                        api(context, relay, target).toString(2)
                                    }
                                }.onSuccess { sanitizedReport = it }
                                    .onFailure {
                                        sanitizedReport = if (it is java.net.UnknownHostException)
                                            "VPS injoignable. Réessayez quand la connexion sera rétablie."
                                        else
                                            "Impossible de récupérer le rapport expurgé."
                                    }
                            }
                        }
                    },
                ) {
                    Text(if (expandedDetails) "Masquer les détails" else "Voir les détails")
                }
                if (expandedDetails) {
                    // The loading text only shows while nothing has been stored yet.
                    Text(
                        sanitizedReport.ifEmpty { "Chargement du rapport expurgé…" },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The incident counts as submitted either by its own flag or by the preparation's
                // submitted field being 1.
                if (incident.optBoolean("submitted") || preparation?.optInt("submitted") == 1) {
                    // The report id used for deep diagnostics and shown here comes from the
                    // preparation if one is held, else from the incident's server_id.
                    val reportId = preparation?.optString("id")
                        ?: incident.optString("server_id")
                    Text("Rapport reçu sur le VPS · $reportId", style = MaterialTheme.typography.bodySmall)
                    if (!privateMode) {
                        Text(
                            "Diagnostic approfondi : jusqu’à 12 essais ou 60 minutes, à faible priorité. Vos choix et les APK installables sont conservés.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        AgentOutlinedButton(
                            "featureui.outlinedbutton.003",
                            "Diagnostic approfondi",
                            {
                                task {
                                    // getString throws if local_id is missing; task catches that
                                    // and reports it in taskError.
                                    val submitted = api(
                                        context,
                                        relay,
                                        "/v1/preparation-reports/$reportId/deep-diagnostics",
                                        "POST",
                                        JSONObject().put("request_id", incident.getString("local_id")),
                                    )
                                    // A preparation holding only the report id is created if none
                                    // exists. Its diagnostics array is replaced by a single-entry
                                    // array holding the server's answer, so earlier entries are
                                    // dropped.
                                    preparation = (preparation ?: JSONObject().put("id", reportId)).put("diagnostics", JSONArray().put(submitted))
                                    onChanged()
                                }
                            },
                            enabled = !loading && (report?.optBoolean("deep_available", true) ?: true),
                        ) {
                            DeepDiagnosticLabel()
                        }
                    }
                    preparation?.optJSONArray("diagnostics")?.objects()?.forEach { diagnostic ->
                        val body = diagnostic.getJSONObject("body")
                        // The trial count is shown out of 12, matching the limit stated in the
                        // notice above.
                        Text(
                            "Diagnostic : ${diagnosticLabel(diagnostic.optString("status"))} · ${body.optInt("trials")}/12 essais",
                        )
                        body.optString("conclusion").takeIf(String::isNotBlank)?.let {
                            Text(it)
                        }
                        // Only queued or running diagnostics can be cancelled.
                        if (diagnostic.optString("status") in listOf("queued", "running")) {
                            AgentTextButton(
                                id = "featureui.textbutton.004",
                                label = "Annuler le diagnostic",
                                onClick = {
                                    task {
                                        // The status is set to cancelled before the request is
                                        // sent. If the request fails, the local status stays
                                        // cancelled and only taskError reports the failure.
                                        diagnostic.put("status", "cancelled")
                                        // The cancel request targets the diagnostic's own
                                        // server_id, not the report id.
                                        api(
                                            context,
                                            relay,
                                            "/v1/incidents/${diagnostic.getString("server_id")}/cancel",
                                            "POST",
                                        )
                                        onChanged()
                                    }
                                },
                            ) {
                                CancelDiagnosticLabel()
                            }
                        }
                    }
                }
                // This note shows only while the incident is queued and not yet submitted.
                if (incident.optBoolean("queued") && !incident.optBoolean("submitted")) {
                    Text("Envoi en attente · reprise automatique à la prochaine connexion.")
                }
                if (taskError.isNotEmpty()) {
                    Text(taskError, color = MaterialTheme.colorScheme.error)
                }
                // The progress bar follows the loading state shared by task and the send action.
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
    )
}

/** Calls the report API of the server ([path] under /v1) and reads its answer. */
private suspend fun api(ctx: android.content.Context, relay: Relay, path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
    withContext(Dispatchers.IO) { JSONObject(relay.request(path, method, body)) }

/** The engine's patching steps, one line each with its outcome, then the error; a blank line ends it. */
private fun patchingReportSummary(steps: JSONArray?, error: String?): String =
    (steps?.objects().orEmpty().map { (if (it.optBoolean("success")) "✓ " else "✗ ") + it.optString("step") } +
        listOfNotNull(error?.let { "Erreur : $it" })).joinToString("\n", postfix = "\n\n")

/**
 * A source with no packages array yields an empty list.
 */
fun sourcePackages(source: JSONObject): List<String> =
    source.optJSONArray("packages")?.strings() ?: emptyList()

// Prefers the favorite packages and falls back to all packages when none is a favorite.
fun sourceIconPackages(
    packages: List<String>,
    favorites: Set<String>,
    limit: Int = 5,
): List<String> {
    // The order follows packages, not favorites. For example, packages [a, b, c] with favorites
    // {c} give [c]; with no favorites in the list, the result is [a, b, c], still capped at limit.
    val favoritePackages = packages.filter { it in favorites }
    return (favoritePackages.ifEmpty { packages }).take(limit)
}

/**
 * A blank or whitespace-only query matches every source. Otherwise the trimmed query is matched
 * without regard to case against the name, the locator, each package name and each app name given
 * by appName.
 */
fun sourceMatches(source: JSONObject, query: String, appName: (String) -> String): Boolean {
    val normalized = query.trim()
    if (normalized.isEmpty()) return true
    return source.optString("name").contains(normalized, true) ||
        source.optString("locator").contains(normalized, true) ||
        sourcePackages(source).any { it.contains(normalized, true) || appName(it).contains(normalized, true) }
}

fun sourceLocatorsFromText(text: String): List<String> {
    // The linked set drops duplicates while keeping the order in which each locator was first
    // found.
    val results = linkedSetOf<String>()
    // A URL ends at whitespace, a quote, an angle bracket, a comma, a closing bracket or a closing
    // parenthesis.
    Regex("""https://[^\s"'<>,\]\)]+""").findAll(text).forEach {
        results += it.value.trimEnd('.', ';')
    }
    // Lines of the form "owner/repo" are taken as GitHub repositories.
    text.lineSequence()
        .map { it.trim() }
        .filter { it.matches(Regex("""[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+""")) }
        .forEach { results += "https://github.com/$it" }
    // The 50-item cap applies after both passes, so URLs found in the text come before
    // repositories built from owner/repo lines.
    return results.take(50)
}
