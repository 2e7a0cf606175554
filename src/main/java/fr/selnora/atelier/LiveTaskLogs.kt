/*
 * Shows a live log for one job, merging lines polled from a relay's VPS log with lines reported by
 * the phone. TaskLogsInline toggles a card that holds a TaskLogBody, and can swap that card for
 * TaskLogsDialog, which hosts its own TaskLogBody. Only one of the two bodies is composed at a
 * time, so each switch discards the remembered lines and restarts polling from an empty cursor.
 * TaskLogBody polls every two seconds, drops lines whose prefixed id is already shown, keeps the
 * newest 300, and drives auto-scroll through an append counter.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun TaskLogsInline(jobId: String, name: String, relay: Relay) {
    // An id that is not exactly 32 lowercase hex characters renders nothing at all, not even the
    // toggle button.
    if (!jobId.matches(Regex("[a-f0-9]{32}"))) return
    // Keyed on jobId, so showing a different job resets both flags to collapsed.
    var expanded by remember(jobId) { mutableStateOf(false) }
    var fullscreen by remember(jobId) { mutableStateOf(false) }
    val toggleKey = "inline.logs.$jobId.toggle"
    AgentOutlinedButton(
        id = toggleKey,
        label = if (expanded) "Masquer le journal de $name" else "Journal de $name",
        onClick = { expanded = !expanded },
    ) { Text(if (expanded) "Masquer le journal" else "›_ Journal en direct") }
    // The card is hidden while fullscreen so that only one body polls. expanded stays true, so
    // closing the dialog brings the card back.
    if (expanded && !fullscreen)
        OutlinedCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Journal · $name", style = MaterialTheme.typography.titleSmall)
                // The fixed 300dp height gives the body's weighted log area a bounded space to
                // fill.
                TaskLogBody(jobId, relay, "inline", Modifier.fillMaxWidth().height(300.dp))
                AgentTextButton(
                    "inline.logs.$jobId.expand",
                    "Ouvrir le journal en plein écran",
                    { fullscreen = true })
                { Text("⛶ Plein écran") }
            }
        }
    // Dismissing the dialog only clears fullscreen, returning to the inline card.
    if (fullscreen) TaskLogsDialog(jobId, name, relay) { fullscreen = false }
}

@Composable
private fun TaskLogBody(jobId: String, relay: Relay, scopeId: String, modifier: Modifier) {
    val list = rememberLazyListState()
    var follow by remember(jobId) { mutableStateOf(true) }
    var paused by remember(jobId) { mutableStateOf(false) }
    var lines by remember(jobId) { mutableStateOf(emptyList<LiveLogLine>()) }
    // Kept as a State object so fetchTaskLogPage receives it directly. cursor below delegates to
    // the same state.
    val cursorState = remember(jobId) { mutableStateOf("") }
    var cursor by cursorState
    var status by remember(jobId) { mutableStateOf("Connexion au journal…") }
    // Incremented once per poll that adds lines. It keys the scroll effect, because once the list
    // is capped at 300 its size no longer changes.
    var appended by remember(jobId) { mutableLongStateOf(0L) }

    // Polls the VPS and phone logs every 2 seconds while not paused.
    LaunchedEffect(jobId, paused) {
        // Toggling paused cancels this effect. While paused it exits at once; on resume a new loop
        // starts with the existing lines and cursor.
        if (paused) return@LaunchedEffect
        while (isActive) {
            val (vpsResponse, phoneLines) = fetchTaskLogPage(relay, jobId, cursorState)
            val page = vpsResponse.getOrNull()
            // A reset drops only VPS lines. For example, 40 VPS and 5 phone lines leave the 5
            // phone lines, which are then followed by the new page.
            if (page?.optBoolean("reset") == true)
                lines = lines.filter { it.origin != "VPS" }
            // Ids are compared across both sources. The "vps:" and "phone:" prefixes keep a VPS
            // cursor from colliding with a phone id of the same text.
            val seen = lines.mapTo(mutableSetOf()) { it.id }
            val vpsLines = page?.optJSONArray("lines")
                ?.objects()
                ?.map {
                    LiveLogLine(
                        "vps:${it.optString("cursor")}",
                        it.optString("text"),
                        it.optString("level", "info"),
                        "VPS",
                    )
                }.orEmpty()
            val deviceLines = phoneLines.map {
                LiveLogLine(
                    "phone:${it.optString("id")}",
                    it.optString("message"),
                    it.optString("severity", "info"),
                    "Téléphone",
                )
            }
            val additions = (vpsLines + deviceLines).filter { it.id !in seen }
            if (additions.isNotEmpty()) {
                // Appending 15 lines to 290 gives 305; takeLast keeps the newest 300 and drops the
                // 5 oldest.
                lines = (lines + additions).takeLast(300)
                appended++
            }
            if (page != null) {
                // When the page has no next_cursor, optString yields an empty string.
                cursor = page.optString("next_cursor")
                // The loop keeps running after a terminal page, so phone lines continue to arrive.
                status =
                    if (page.optBoolean("terminal")) "Journal VPS terminé · suivi des étapes locales"
                    else "En direct · toutes les 2 secondes"
            } else {
                // A failed VPS fetch keeps every existing line and the old cursor; the next
                // iteration retries.
                status =
                    "VPS hors connexion · journal du téléphone conservé · nouvelle tentative automatique"
            }
            delay(2_000)
        }
    }
    // Turning follow back on also re-runs this effect, jumping to the last line.
    LaunchedEffect(appended, follow) {
        if (follow && lines.isNotEmpty())
            list.animateScrollToItem(lines.lastIndex)
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AgentFilterChip(
                "$scopeId.logs.$jobId.follow",
                "Suivre les nouvelles lignes",
                follow,
                { follow = !follow },
                label = { Text("Suivre") },
            )
            // Pausing stops only this polling loop, not the job itself, as the status text below
            // states.
            AgentFilterChip(
                "$scopeId.logs.$jobId.pause",
                "Suspendre l’actualisation du journal uniquement",
                paused,
                { paused = !paused },
                label = { Text(if (paused) "Reprendre" else "Pause") },
            )
        }
        // The pause notice overrides whatever status the last poll set.
        Text(
            if (paused) "Lecture suspendue · le traitement continue" else status,
            style = MaterialTheme.typography.bodySmall,
        )
        // weight(1f) makes the log area fill the space left under the chips and status line in
        // both hosts.
        Surface(
            Modifier.weight(1f).fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = Color(0xFF15191D),
        ) {
            if (lines.isEmpty())
                Box(Modifier.fillMaxSize().padding(12.dp), Alignment.TopStart) {
                    Text(
                        "Aucune ligne disponible pour cette préparation.",
                        color = Color(0xFFC1C8CE),
                        fontFamily = FontFamily.Monospace,
                    )
                }
            else
                LazyColumn(
                    state = list,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The key selector returns each line's prefixed id, so rows keep their
                    // identity when older lines are dropped from the front.
                    items(lines.size, TaskLogItemKey({ it.id }, lines), TaskLogItemContentType(TaskLogItemNullKey::invoke, lines)) { TaskLogItemContent(lines)(this, it) }
                }
        }
    }
}

@Composable
fun TaskLogsDialog(jobId: String, name: String, relay: Relay, close: () -> Unit) {
    // Turning off the platform default width lets the dialog fill the screen. Back or an outside
    // tap calls close.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize().padding(10.dp), shape = MaterialTheme.shapes.extraLarge) {
            Column(
                Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Journal en direct", style = MaterialTheme.typography.headlineSmall)
                Text(name, style = MaterialTheme.typography.titleMedium)
                // Shows only the first 8 of the id's 32 hex characters.
                Text(
                    "Cette préparation uniquement · ${jobId.take(8)}",
                    style = MaterialTheme.typography.labelSmall,
                )
                // The "full" scope gives the chip ids a different prefix from the inline body's
                // "inline" chips.
                TaskLogBody(
                    jobId, relay, "full",
                    Modifier.weight(1f).fillMaxWidth(),
                )
                AgentTextButton("logs.$jobId.close", "Fermer le journal", close, Modifier.align(Alignment.End))
                { Text("Fermer") }
            }
        }
    }
}
