package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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

@Composable private fun ArchiveSelectedButton(scope: CoroutineScope, reload: () -> Unit, relay: Relay, busy: MutableState<Boolean>, selected: MutableState<Set<String>>, message: MutableState<String>, status: MutableState<String>, restore: MutableState<String>) {
    AgentTextButton("sources.cleanup.confirm", "Archiver la sélection", {
        // The ids are copied before the task starts, so changing the selection afterwards does not
        // change what gets archived.
        val ids = selectedSourceIds(selected).toList(); sourcesTask(scope, reload, busy, restore) { archiveSelectedBlock(relay, ids, message, status) }
    }, enabled = !isBusy(busy) && selectedSourceIds(selected).isNotEmpty()) { Text("Archiver ${selectedSourceIds(selected).size}") }
}

@Composable private fun ColumnScope.CleanupColumn(items: List<JSONObject>, scope: CoroutineScope, reload: () -> Unit, relay: Relay, busy: MutableState<Boolean>, selected: MutableState<Set<String>>, message: MutableState<String>, status: MutableState<String>, restore: MutableState<String>) = Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Text("Nettoyage", style = MaterialTheme.typography.titleMedium)
    Text("${items.size} sources affichées. Le nettoyage archive les anciennes versions locales et les sources désactivées ou en erreur qu’aucune application n’utilise. Rien n’est supprimé : une source archivée se restaure.", style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        AgentFilledTonalButton("sources.cleanup.open", "Nettoyer les sources", { sourcesTask(scope, reload, busy, status) { cleanupArchiveBlock(relay, selected, message) } }, enabled = !isBusy(busy)) { Text("Nettoyer les sources") }
        AgentTextButton("sources.archived.open", "Sources archivées", { sourcesTask(scope, reload, busy, status) { restoreArchiveBlock(relay, restore) } }, enabled = !isBusy(busy)) { Text("Sources archivées") }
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
