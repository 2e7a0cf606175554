/*
 * Renders one app as a card: a header row with a selection checkbox, the app icon, the label and
 * status, and a favourite toggle; an optional install progress block; an action row; and, while
 * expanded, caller-supplied detail content. The card keeps no state of its own. Every flag comes
 * in as a parameter and every click goes straight to a callback, so the caller owns selection,
 * favourites, expansion and busy state. The button contents are built once as top-level values
 * instead of new lambdas on each call.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content for the install button: an 18dp icon, a 4dp gap and a single-line "Installer" label. It
 * appears only when the card receives a non-null onOpen.
 */
private val installButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.SystemUpdate,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("Installer", maxLines = 1)
}

/**
 * Content for the filled automatic button, shown when auto is on. Its icon keeps the default tint.
 */
private val autoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Autorenew,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("Auto", maxLines = 1)
}

/**
 * Same layout as autoButtonContent, but the icon is tinted onSurfaceVariant to suit the outlined
 * button shown when auto is off.
 */
private val outlinedAutoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Autorenew,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("Auto", maxLines = 1)
}

/**
 * One app of the Applications screen: its icon, name and [status], the selection box, the
 * favourite star, and its actions (install a ready APK, automatic preparation, configure, details).
 * [content] shows below while [expanded].
 */
@Composable
internal fun ApplicationSummaryCard(
    packageName: String,
    label: String,
    status: String,
    selected: Boolean,
    favorite: Boolean,
    expanded: Boolean,
    auto: Boolean,
    busy: Boolean,
    blocked: Boolean,
    relay: Relay,
    onSelect: () -> Unit,
    onFavorite: () -> Unit,
    onEdit: () -> Unit,
    onExpand: () -> Unit,
    onAuto: () -> Unit,
    onOpen: (() -> Unit)?,
    installStatus: String?,
    progress: Float?,
    content: @Composable () -> Unit,
) {
    // The card id joins "app." with the package name, so each card gets its own id. The ids used
    // inside it, such as app.select and app.auto, are the same in every card and sit under
    // AgentScope keyed by packageName.
    AgentCard("app.$packageName", label, Modifier.fillMaxWidth()) {
        AgentScope(packageName) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AgentCheckbox("app.select", "Sélectionner $label", selected, { onSelect() })
                    AppIcon(packageName, relay, 36.dp)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(label, style = MaterialTheme.typography.titleMedium)
                        // A blocked app shows its status in the theme's error colour. Otherwise
                        // the status uses onSurfaceVariant.
                        Text(status, style = MaterialTheme.typography.bodySmall, color = if (blocked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    AgentIconButton("app.favorite", if (favorite) "Retirer $label des favoris" else "Ajouter $label aux favoris", onFavorite) {
                        Icon(if (favorite) Icons.Filled.Star else Icons.Outlined.StarOutline, null)
                    }
                }
                // The progress block appears only when installStatus is non-null. A progress value
                // with a null installStatus shows nothing.
                if (installStatus != null) {
                    Text(installStatus, style = MaterialTheme.typography.labelMedium)
                    // A known progress gives a determinate bar, clamped to 0..1, so 1.3 draws as
                    // full and -0.2 as empty. A null progress gives an indeterminate bar.
                    if (progress != null) LinearProgressIndicator({ progress.coerceIn(0f, 1f) }, Modifier.fillMaxWidth()) else LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (onOpen != null) AgentFilledTonalButton("app.install", "Installer $label", onOpen, content = installButtonContent)
                    // Both branches share the id app.auto and the onAuto callback, and both are
                    // disabled while busy. Only the style changes: filled when auto is on,
                    // outlined when off.
                    if (auto) AgentFilledTonalButton("app.auto", "Automatique · $label", onAuto, enabled = !busy, content = autoButtonContent)
                    else AgentOutlinedButton("app.auto", "Automatique · $label", onAuto, enabled = !busy, content = outlinedAutoButtonContent)
                    AgentTextButton("app.edit", "Configurer $label", onEdit) { Text("Configurer") }
                    // The weighted spacer takes the leftover width, pushing the expand toggle to
                    // the right edge.
                    Spacer(Modifier.weight(1f))
                    AgentIconButton("app.expand", if (expanded) "Masquer les détails de $label" else "Détails de $label", onExpand) {
                        Icon(if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null)
                    }
                }
                // The detail content is composed only while expanded, so it leaves composition
                // whenever the card is collapsed.
                if (expanded) content()
            }
        }
    }
}
