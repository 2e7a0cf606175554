/*
 * Renders one preparation job, read from a JSONObject, as a card whose label, progress bar,
 * primary button and menu entries all follow from the job's "status" string and the installed,
 * reinstall, localApk and recovering flags. Nothing is changed here: every button and menu entry
 * only invokes one of the callbacks passed in. The only local state is a remembered boolean for
 * the overflow menu. Each control receives an id string built from the job id, such as
 * "task.<id>.logs", beneath an AgentScope keyed "task/<id>".
 */
package fr.selnora.atelier

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Preparation card: app icon, compact label/status, progress under the
// title, one primary action plus an overflow menu.
@Composable
fun OtherPreparationRow(
    job: JSONObject,
    name: String,
    relay: Relay,
    installed: Boolean,
    reinstall: Boolean,
    localApk: Boolean,
    recovering: Boolean,
    onLogs: () -> Unit,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
    onRestart: () -> Unit,
    onExport: () -> Unit,
    onDetails: () -> Unit,
    onDismiss: () -> Unit,
    onFix: (String) -> Unit = {},
) {
    // optString yields an empty string for a missing key, so a job without an id still renders,
    // with ids like "task..logs".
    val jobId = job.optString("id")
    val status = job.optString("status")
    // Only these three statuses count as finished; any other value, including an empty one, is
    // treated as still in progress.
    val done = status in listOf("prepared", "failed", "cancelled")
    // The fraction becomes null when telemetry is absent, the key is missing (fallback -1.0), or
    // the value is negative, NaN or infinite. Values above 1 are kept here and only clamped when
    // the bar is drawn.
    val prog = job.optJSONObject("telemetry")?.optDouble("fraction", -1.0)
        ?.takeIf { it >= 0 && it.isFinite() }
    // toInt truncates, so 0.999 shows " · 99 %" and 1.5 shows " · 150 %"; with no fraction the
    // suffix is empty.
    val pct = prog?.let { " · ${(it * 100).toInt()} %" } ?: ""
    // A missing recipe gives null, which orEmpty turns into an empty string.
    val ver = job.optJSONObject("recipe")?.optString("version").orEmpty()
    // A blank version adds no prefix; "2.1" becomes "2.1 · ".
    val version = if (ver.isNotBlank()) "$ver · " else ""
    // Branch order matters: a prepared and installed job shows the fixed text before the generic
    // finished case, and only unfinished jobs get the percentage, e.g. "<label> · 42 %".
    val statusText = when {
        status == "prepared" && installed -> "Déjà installée"
        done -> jobLabel(status)
        else -> "${jobLabel(status)}$pct"
    }
    // Actions live in an overflow shown at the right of the card.
    var menu by remember { mutableStateOf(false) }
    AgentScope("task/$jobId") { OutlinedCard(Modifier.fillMaxWidth()) {
        // This Box lets the close button be aligned to the top end over the content column.
        Box(Modifier, contentAlignment = Alignment.TopStart) {
            // Close button pinned right, above the icon and title.
            if (done) AgentIconButton(
                "task.$jobId.remove",
                "Retirer de l’activité · $name",
                onDismiss, Modifier.align(Alignment.TopEnd).size(28.dp)
            ) { Icon(Icons.Rounded.Close, null, Modifier.size(14.dp)) }
            // The end padding widens to 24 dp only while the close button is shown.
            Column(
                Modifier.padding(start = 10.dp, top = 8.dp, end = if (done) 24.dp else 10.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AppIcon(job.optString("package"), relay, 36.dp)
                    // weight(1f) gives the text column the remaining width, so the fixed-size
                    // buttons keep their size and long names or statuses are cut with an ellipsis.
                    Column(Modifier.weight(1f)) {
                        Text(
                            name,
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Version and building state on a discreet second
                        // line below the title.
                        Text(
                            version + statusText,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (status == "failed") MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The log button is shown for every status.
                    AgentIconButton(
                        "task.$jobId.logs",
                        "Journal en direct · $name",
                        onLogs,
                        Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.secondaryContainer)
                    ) { Icon(Icons.Rounded.Terminal, null) }
                    // One primary action that matches the current state.
                    val fix = if (status in listOf("failed", "cancelled"))
                        // A quick fix is looked up only for failed or cancelled jobs. When one is
                        // returned, it replaces the install or retry button.
                        AlertClassifier.quickFix(job.optString("reason")) else null
                    // Two known fix ids get shorter visible text, while the accessible label
                    // always uses the full fix.label. Without a fix, prepared jobs get the install
                    // button, labelled "Réinstaller" when installed or reinstall is set, and
                    // failed or cancelled jobs get retry. Any other status has no primary button.
                    if (fix != null) AgentButton(
                        "task.$jobId.fix.${fix.id}",
                        "${fix.label} · $name",
                        { onFix(fix.id) },
                        contentPadding = PaddingValues(horizontal = 10.dp)
                    ) { Text(
                        when (fix.id) {
                            "publisher_installed" -> "Référence"
                            "originals" -> "Chercher l’APK"
                            else -> fix.label
                        },
                        maxLines = 1
                    ) }
                    else when (status) {
                        "prepared" -> AgentFilledTonalButton(
                            "task.$jobId.install","Installer",
                            onInstall,
                            contentPadding = PaddingValues(horizontal = 12.dp)
                        ) { Text(
                            if (installed || reinstall) "Réinstaller" else "Installer",
                            maxLines = 1
                        ) }
                        in listOf("failed", "cancelled") -> {
                            // While recovering, the button is disabled and shows "…" instead of
                            // its label.
                            AgentOutlinedButton(
                                "task.$jobId.retry","Relancer",
                                onRetry,
                                enabled = !recovering,
                                contentPadding = PaddingValues(horizontal = 12.dp)
                            ) { Text(if (recovering) "…" else "Relancer", maxLines = 1) }
                        }
                    }
                    // Wrapping the trigger and the DropdownMenu in one Box anchors the menu to the
                    // "more" button.
                    Box(Modifier, contentAlignment = Alignment.TopStart) {
                        AgentIconButton(
                            "task.$jobId.more", "Plus d’actions · $name",
                            { menu = true },
                            Modifier.size(36.dp)
                        ) { Icon(Icons.Rounded.MoreHoriz, null) }
                        // Each item runs its action and closes the menu.
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // Details is offered for every status.
                            DropdownMenuItem(
                                text = { Text("Détails") }, onClick = {
                                    menu = false; onDetails()
                                },
                                leadingIcon = { Icon(Icons.Rounded.PlaylistAdd, null) }
                            )
                            // Every status except prepared, including running, gets the refresh
                            // entry, and it is disabled while recovering.
                            if (status != "prepared") DropdownMenuItem(
                                text = { Text("Rafraîchir l’état") }, onClick = {
                                    menu = false; onRestart()
                                },
                                enabled = !recovering,
                                leadingIcon = { Icon(Icons.Rounded.Refresh, null) }
                            )
                            // For prepared jobs, re-signing calls the same onRetry callback used
                            // by the retry buttons.
                            if (status == "prepared") DropdownMenuItem(
                                text = { Text("Signer de nouveau") }, onClick = {
                                    menu = false; onRetry()
                                },
                                enabled = !recovering,
                                leadingIcon = { Icon(Icons.Rounded.VpnKey, null) }
                            )
                            // Export depends only on localApk, not on status.
                            if (localApk) DropdownMenuItem(
                                text = { Text("Exporter l’APK") }, onClick = {
                                    menu = false; onExport()
                                },
                                leadingIcon = { Icon(Icons.Rounded.FileDownload, null) }
                            )
                            // Failed or cancelled jobs can reach onRetry from both the primary
                            // button and this entry. Recovering disables refresh, re-sign and
                            // rebuild but leaves details and export enabled.
                            if (status in listOf("failed", "cancelled")) DropdownMenuItem(
                                text = { Text("Relancer tout le build") },
                                onClick = {
                                    menu = false; onRetry()
                                },
                                enabled = !recovering,
                                leadingIcon = { Icon(Icons.Rounded.Replay, null) }
                            )
                        }
                    }
                }
                // Only finished jobs get this row, and it holds nothing but a weighted spacer.
                if (done) Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Spacer(Modifier.weight(1f))
                }
                when {
                    // Finished jobs show no bar. A known fraction draws a determinate bar, clamped
                    // so 1.5 draws as full. Only a running job without a fraction gets the
                    // indeterminate bar, and other unfinished statuses without a fraction show
                    // none.
                    done -> {}
                    prog != null -> LinearProgressIndicator(
                        progress = { prog.toFloat().coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth()
                    )
                    status == "running" -> LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                // A reason line appears only for failed jobs; blank values and the literal text
                // "null" are dropped. Cancelled jobs still pass their reason to the quick-fix
                // lookup above but display none.
                val reason = if (status == "failed") job.optString("reason").takeIf {
                    it.isNotBlank() && it != "null"
                } else null
                if (reason != null) Text(
                    reason,
                    Modifier.semantics {
                        // Screen readers hear the reason with a "Raison :" prefix, while the
                        // visible text is capped at two lines.
                        contentDescription = "Raison : $reason"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    } }
}
