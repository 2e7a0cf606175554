/*
 * Renders one card for a patched package, with its icon and display name in a row, a version line,
 * a notice, and a recover-and-install button. Every input comes from the constructor, and the only
 * thing the composable keeps across recompositions is the remembered recover action.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Holds the inputs for one card. id names both the button and the recover action, and pkg keys the
 * icon and the catalog lookup.
 */
internal class AtelierCardContent(
    private val version: String,
    private val id: String,
    private val activity: MainActivity,
    private val tab: MutableIntState,
    private val pkg: String,
    private val relay: Relay,
    private val catalog: MutableState<JSONObject>,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(pkg, relay)
                // The title reads catalog.apps[pkg].name. If the catalog is still null, or it has
                // no apps entry for pkg, the package name itself is shown instead.
                Text(
                    text = catalog.value.optJSONObject("apps")
                        ?.optJSONObject(pkg)?.optString("name") ?: pkg,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Text(
                text = "$version · APK patché sur le VPS",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = "Le résultat doit être téléchargé et signé sur ce téléphone avant l’installation.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Keyed on activity, tab, id and pkg, so recompositions reuse the same action instance
            // and a new one is built only when one of those keys changes.
            val recover = remember(activity, tab, id, pkg) {
                InstallOrRecoverAction(id, JSONObject().put("package", pkg), activity, status, tab)
            }
            // The button id is built as ready.<id>.recover, so every card with a distinct id gets
            // a distinct button id.
            AgentButton(
                id = "ready.$id.recover",
                label = "Récupérer et installer",
                onClick = recover,
            ) {
                Text("Récupérer et installer")
            }
        }
    }
}
