package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Unknown codes are shown unchanged.
 */
fun upcomingLabel(value: String): String = when (value) {
    "announced" -> "annoncée"
    "awaiting_publisher" -> "certificat éditeur à définir"
    "awaiting_original" -> "original pas encore disponible"
    "preloaded" -> "préchargée"
    else -> value
}

/**
 * Unknown codes are shown unchanged.
 */
fun diagnosticLabel(value: String): String = when (value) {
    "queued" -> "en attente"
    "running" -> "en cours"
    "confirmed" -> "cause confirmée"
    "not_reproduced" -> "échec non reproduit"
    "environment" -> "problème d’environnement"
    "inconclusive" -> "conclusion insuffisante"
    "budget_reached" -> "budget atteint"
    "cancelled" -> "annulé"
    else -> value
}

@Composable private fun ArchiveSelectedButton(scope: CoroutineScope, reload: () -> Unit, relay: Relay, busy: MutableState<Boolean>, selected: MutableState<Set<String>>, notice: MutableState<String>, cleanup: MutableState<JSONObject?>, error: MutableState<String>) {
    AgentTextButton("sources.cleanup.confirm", "Archiver la sélection", {
        // The ids are copied before the task starts, so changing the selection afterwards does not
        // change what gets archived.
        val ids = selected.value.toList(); sourcesScreenTask(scope, reload, busy, error) { archiveAndNotify(relay, ids, notice, cleanup) }
    }, enabled = !busy.value && selected.value.isNotEmpty()) { Text("Archiver ${selected.value.size}") }
}

// The cleanup candidates (all checked at first) go into cleanup and selected; the archived sources
// into archived. Each opens its dialog (SourcesDialogs).
@Composable internal fun ColumnScope.CleanupColumn(items: List<JSONObject>, scope: CoroutineScope, reload: () -> Unit, relay: Relay, busy: MutableState<Boolean>, selected: MutableState<Set<String>>, cleanup: MutableState<JSONObject?>, status: MutableState<String>, archived: MutableState<List<JSONObject>?>) = Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Text("Nettoyage", style = MaterialTheme.typography.titleMedium)
    Text("${items.size} sources affichées. Le nettoyage archive les anciennes versions locales et les sources désactivées ou en erreur qu’aucune application n’utilise. Rien n’est supprimé : une source archivée se restaure.", style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        AgentFilledTonalButton("sources.cleanup.open", "Nettoyer les sources", { sourcesScreenTask(scope, reload, busy, status) { loadCleanup(relay, cleanup, selected) } }, enabled = !busy.value) { Text("Nettoyer les sources") }
        AgentTextButton("sources.archived.open", "Sources archivées", { sourcesScreenTask(scope, reload, busy, status) { loadArchivedSources(relay, archived) } }, enabled = !busy.value) { ArchivedSourcesLabel() }
    }
}

/**
 * Lines are trimmed first, so indented "- " or "* " items also become "• ". Blank lines are
 * dropped before the 120-line cap. For example, "- See [notes](u)" gives "• See notes".
 */
fun changelogText(markdown: String): String = markdown.lineSequence().map { it.trim().removePrefix("### ").removePrefix("## ").removePrefix("# ").replace(Regex("\\[([^\\]]+)\\]\\([^)]+\\)"), "$1").replace("**", "").replace("`", "") }.map { if (it.startsWith("* ") || it.startsWith("- ")) "• " + it.drop(2) else it }.filter { it.isNotBlank() }.take(120).joinToString("\n")

fun sourceIsNew(source: JSONObject, seenVersion: String?): Boolean {
    val version = source.optJSONObject("body")?.optString("version").orEmpty()
    return when {
        version.isBlank() -> false
        // The "official" source is never new before any version has been seen.
        source.optString("id") == "official" && seenVersion == null -> false
        // Once a version has been seen, any different version counts as new, whatever its publish
        // date.
        seenVersion != null -> seenVersion != version
        // This is reached only when no version has been seen and the source is not "official". It
        // counts as new if published_at parses as an ISO instant under 14 days old (14 ×
        // 86,400,000 = 1,209,600,000 ms). An unparseable or missing date gives false.
        runCatching { java.time.Instant.parse(source.optJSONObject("body")?.optString("published_at").orEmpty()).toEpochMilli() }.getOrNull()?.let { System.currentTimeMillis() - it < 14L * 24 * 60 * 60 * 1000 } == true -> true
        else -> false
    }
}

// Une URI qui ne peut pas être ouverte est ignorée.
private fun openUri(context: Context, value: String) { try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value))) } catch (_: Throwable) {} }

// The dialogs of the sources screen: the cleanup candidates to archive, the archived sources to
// restore, and a source's changelog. Each shows while its state holds something.
@Composable
internal fun SourcesDialogs(scope: CoroutineScope, reload: () -> Unit, relay: Relay, busy: MutableState<Boolean>, selected: MutableState<Set<String>>, cleanup: MutableState<JSONObject?>, archived: MutableState<List<JSONObject>?>, notice: MutableState<String>, error: MutableState<String>, changelogFor: MutableState<JSONObject?>, context: Context) {
    cleanup.value?.let { maintenance ->
        AlertDialog(
            onDismissRequest = { cleanup.value = null },
            title = { CleanSourcesLabel() },
            text = {
                LazyColumn {
                    val candidates = maintenance.optJSONArray("candidates")?.objects().orEmpty()
                    if (candidates.isEmpty()) item { Text("Aucune source à nettoyer.") }
                    items(candidates, key = { it.getString("id") }) { source ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AgentCheckbox("sources.cleanup.${source.getString("id")}", "Archiver ${source.optString("name")}", source.getString("id") in selected.value, SourceCleanupToggle(source, selected))
                            Text(source.optString("name"))
                        }
                    }
                }
            },
            confirmButton = { ArchiveSelectedButton(scope, reload, relay, busy, selected, notice, cleanup, error) },
            dismissButton = { AgentTextButton("sources.cleanup.cancel", "Annuler", { cleanup.value = null }) { CancelLabel() } },
        )
    }
    archived.value?.let { list ->
        AlertDialog(
            onDismissRequest = { archived.value = null },
            title = { ArchivedSourcesTitle() },
            text = {
                LazyColumn {
                    if (list.isEmpty()) item { NoArchivedSourceItem() }
                    val row = SourcesItemContent(list, scope, reload, relay, busy, archived, notice, error)
                    items(list.size, key = { list[it].getString("id") }) { row(this, it) }
                }
            },
            confirmButton = { AgentTextButton("sources.archived.close", "Fermer", { archived.value = null }) { CloseDialogLabel() } },
        )
    }
    changelogFor.value?.let { source ->
        val body = source.optJSONObject("body") ?: JSONObject()
        AlertDialog(
            onDismissRequest = { changelogFor.value = null },
            title = { Text("${source.optString("name")} ${body.optString("version")}") },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(changelogText(body.optString("changelog"))) } },
            confirmButton = { AgentTextButton("sources.changelog.close", "Fermer", { changelogFor.value = null }) { CloseLabel() } },
            dismissButton = {
                if (body.optString("url").isNotBlank()) AgentTextButton("sources.changelog.open", "Ouvrir la publication", { openUri(context, body.optString("url")) }) { OpenPostLabel() }
            },
        )
    }
}
