/*
 * Shows a card of pending app updates and an install-all button, and draws nothing when both lists
 * are empty. `packages` and `system` both feed the count in the header. `system` entries only get
 * an icon if they are "atelier" or "microg". Each entry of `packages` is drawn through `AppIcon`
 * with the given `relay`. The caller owns the install state: `installing` and `progress` are only
 * read here, and starting the work is left to `onInstallAll`.
 */
package fr.selnora.atelier

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

/**
 * Carte « mises à jour d'apps » : apparaît quand il y a des màj à
 * appliquer (packages externes ou atelier/microg). Le bouton `updates.installAll`
 * déclenche `onInstallAll`. Réutilise `AgentButton` et `AppIcon`.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun UpdatesCard(packages: List<String>, system: List<String>, relay: Relay, installing: Boolean, progress: String, onInstallAll: () -> Unit) {
    // Both lists are counted as they are, so a name listed twice counts twice. A `system` entry
    // other than "atelier" or "microg" raises the total but draws no icon. For example, two
    // packages plus system ["atelier", "microg"] gives 4.
    val total = packages.size + system.size
    // Returning before any UI is emitted means the caller can always place the card, and it simply
    // takes no space when there is nothing to update.
    if (total == 0) return
    // The context is read here because the MicroG icon lookup below needs its package manager.
    val ctx = LocalContext.current
    Card(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.SystemUpdate, null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
                Text(
                    "Mises à jour des applications : $total",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
            }
            // label explicite sur la ZONE d'icônes
            val iconsZoneSem = androidx.compose.runtime.remember<SemanticsPropertyReceiver.() -> Unit>(total) {
                { contentDescription = "$total applications à mettre à jour" }
            }
            // The whole icon zone gets one description built from `total`. The lambda is
            // remembered with `total` as key, so it is only rebuilt when the count changes.
            // Because `mergeDescendants` is false, each icon keeps its own description too.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.semantics(mergeDescendants = false, properties = iconsZoneSem),
            ) {
                // icône atelier-système
                if ("atelier" in system) Box(
                    Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                        .background(Brush.linearGradient(listOf(Color(0xFF3F3CBB), Color(0xFF6D28D9), Color(0xFF9D2BC9)))),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Extension, contentDescription = "Atelier Patch", tint = Color.White, modifier = Modifier.size(22.dp)) }
                // The MicroG icon is looked up by package name rather than drawn from app
                // resources.
                if ("microg" in system) {
                    // `remember` has no key, so the lookup runs once while this branch stays in
                    // the composition. A later install of that package is not picked up until the
                    // branch leaves and re-enters.
                    val microgIcon = androidx.compose.runtime.remember {
                        // `getApplicationIcon` throws when the package is missing, and
                        // `runCatching` turns that or any other failure into null.
                        runCatching { ctx.packageManager.getApplicationIcon("app.revanced.android.gms").toBitmap().asImageBitmap() }.getOrNull()
                    }
                    // icône MicroG avec une contentDescription stable ; rien si l'icône est introuvable
                    if (microgIcon != null) Image(microgIcon, contentDescription = "MicroG RE", modifier = Modifier.size(36.dp))
                }
                // One icon is drawn per package, in list order, each 36 dp to match the special
                // icons.
                packages.forEach { pkg -> AppIcon(pkg, relay, 36.dp) }
            }
            // A blank or whitespace-only progress string hides this line entirely.
            if (progress.isNotBlank()) Text(progress, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall)
            // The button is disabled while `installing` is true, so `onInstallAll` cannot be fired
            // again until the caller clears the flag.
            AgentButton("updates.installAll", "Tout installer", onInstallAll, Modifier.fillMaxWidth(), enabled = !installing) {
                // While installing, a spinner and a different label replace the normal text.
                if (installing) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    Spacer(Modifier.width(8.dp)); Text("Installation en cours")
                } else Text("Tout installer")
            }
        }
    }
}
