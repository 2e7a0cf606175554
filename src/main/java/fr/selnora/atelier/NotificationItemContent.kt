/*
 * Renders each notification report as a card in a lazy list of (notification JSON, AlertInfo)
 * pairs. The card shows the app icon, the app's display name from the catalog, the alert title and
 * the explanation. A report flagged "ignored" gets a restore button, and any other report gets one
 * button per alert action. Every change is handed outward: the restore button calls
 * Incidents.ignore and then onPolicyChange, while action buttons go to onOpen, onIgnore or
 * onAction, chosen by the action id.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Lazy-list item content: renders one [OutlinedCard] for the (notification, alert-info) pair
 *  at the given index of [items]. */
internal class NotificationItemContent(
    private val items: List<Pair<JSONObject, AlertInfo>>,
    private val relay: Relay,
    private val catalog: JSONObject?,
    private val ctx: android.content.Context,
    private val onPolicyChange: () -> Unit,
    private val onIgnore: (JSONObject) -> Unit,
    private val onAction: (String, JSONObject) -> Unit,
    private val onOpen: (JSONObject) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, and the scope argument is not read.
        val (notification, info) = items[index]
        // optString gives an empty string when "package" is absent, so the icon, the name lookup
        // and the button labels then all use "".
        val pkg = notification.optString("package")
        OutlinedCard(Modifier.fillMaxWidth()) {
            Content(pkg, info, notification)
        }
    }

    @Composable
    @OptIn(ExperimentalLayoutApi::class)
    private fun ColumnScope.Content(pkg: String, info: AlertInfo, item: JSONObject) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = androidx.compose.ui.Alignment.Top,
        ) {
            AppIcon(pkg, relay, 36.dp)
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                // The fallback to the package applies only when "apps" or this package's entry is
                // missing; an entry without "name" yields an empty string, not the package.
                androidx.compose.material3.Text(
                    catalog?.optJSONObject("apps")?.optJSONObject(pkg)?.optString("name") ?: pkg,
                    style = MaterialTheme.typography.titleSmall,
                )
                // A missing "seen" reads as false, so the report counts as new: title "Mise à
                // jour" becomes "Mise à jour · nouveau" in the primary color.
                androidx.compose.material3.Text(
                    info.title + if (item.optBoolean("seen")) "" else " · nouveau",
                    style = MaterialTheme.typography.labelLarge,
                    color = if (item.optBoolean("seen")) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.primary,
                )
                androidx.compose.material3.Text(
                    info.explanation,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 5,
                )
                // A missing "ignored" reads as false, so the action buttons are shown.
                if (item.optBoolean("ignored")) {
                    androidx.compose.material3.Text(
                        "Masqué · conservé dans l’historique",
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Keyed on ctx, item and onPolicyChange, so the click action is rebuilt only
                    // when one of them changes, not on every recomposition.
                    val restoreAction = remember(ctx, item, onPolicyChange) {
                        ReshowReportAction(ctx, item, onPolicyChange)
                    }
                    // With local_id "42" the id is "report.42.restore"; a missing local_id gives
                    // "report..restore".
                    AgentTextButton(
                        id = "report.${item.optString("local_id")}.restore",
                        label = "Réafficher ce rapport",
                        onClick = restoreAction,
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                    }
                } else {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        NotificationActionsContent(info, onIgnore, item, onAction, onOpen, pkg)
                    }
                }
            }
        }
    }
}

/**
 * One button per action of [info]: "open" opens the report, "ignore" hides it, every other one is a
 * fix of the alert about [pkg].
 */
@Composable
private fun NotificationActionsContent(
    info: AlertInfo,
    onIgnore: (JSONObject) -> Unit,
    item: JSONObject,
    onAction: (String, JSONObject) -> Unit,
    onOpen: (JSONObject) -> Unit,
    pkg: String,
) {
    // Ids follow the form "report.42.action.open". The label passed to the button appends the
    // package, while the visible text shows only the action label.
    info.actions.forEach { action ->
        AgentTextButton("report.${item.optString("local_id")}.action.${action.id}", "${action.label} · $pkg", {
            // "open" and "ignore" are reserved ids; any other id is forwarded to onAction together
            // with the report.
            when (action.id) {
                "open" -> onOpen(item)
                "ignore" -> onIgnore(item)
                else -> onAction(action.id, item)
            }
        }) { Text(action.label) }
    }
}

/** Shows a hidden report again among those to handle. */
private class ReshowReportAction(
    private val ctx: android.content.Context,
    private val item: JSONObject,
    private val onPolicyChange: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Passing false undoes the ignore flag. This runs before onPolicyChange, so the caller is
        // told only after this call returns.
        Incidents.ignore(ctx, item, false)
        onPolicyChange()
    }
}
