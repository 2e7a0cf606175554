/*
 * Builds a settings card that switches ADB test access on or off and opens a dialog for simulated
 * screen states. The card seeds its switch from AtelierAgent.enabled and writes each change back
 * through AtelierAgent.enable. The dialog keeps the chosen scenario, a progress value and an
 * action count in its own remembered state, and copies the scenario into AtelierAgent.simulation.
 * Closing the dialog or resetting it sets that shared value back to an empty string.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AgentDiagnosticsSettings() {
    val context = LocalContext.current
    // Read from AtelierAgent only when the card first enters composition; afterwards this copy and
    // the agent setting stay aligned only because the switch callback updates both.
    var enabled by remember { mutableStateOf(AtelierAgent.enabled(context)) }
    var showDialog by remember { mutableStateOf(false) }
    Card {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Tests et diagnostics", style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Autoriser les tests ADB", modifier = Modifier.weight(1f))
                AgentSwitch(
                    id = "debug.adb.enabled",
                    label = "Autoriser les tests ADB",
                    checked = enabled,
                    onCheckedChange = {
                        enabled = it
                        AtelierAgent.enable(context, it)
                    }
                )
            }
            Text("Accès local par ADB uniquement. Session réservée à un pilote, révocable et expirant après 30 minutes sans commande. Les clés et jetons ne sont jamais lisibles.", style = MaterialTheme.typography.bodySmall)
            AgentOutlinedButton("debug.open", "Ouvrir le laboratoire", onClick = { showDialog = true }) { Text("Ouvrir le laboratoire") }
        }
    }
    // The same lambda handles the close button and onDismissRequest, so tapping outside or
    // pressing back also clears AtelierAgent.simulation.
    if (showDialog) AgentDebugDialog { showDialog = false; AtelierAgent.simulation = "" }
}

@Composable
private fun AgentDebugDialog(onClose: () -> Unit) {
    // An empty string means no scenario is chosen; the label and the when below then show nothing.
    var scenario by remember { mutableStateOf("") }
    // Starts at 0.35 and returns to that value on reset.
    var progress by remember { mutableFloatStateOf(.35f) }
    // Goes up on every chip tap, even when the chip is already selected, and on every advance tap.
    var actions by remember { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { AgentTextButton("debug.close", "Fermer le laboratoire", onClose) { Text("Fermer le laboratoire") } },
        title = { Text("Laboratoire de simulation") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Les simulations restent dans ce laboratoire : aucun patch, téléchargement ou APK installable n’est créé.")
                // Each id is given to AtelierAgent.simulation, builds the "debug.scenario.$id"
                // tag and must match a branch of the when below.
                listOf("empty" to "Liste vide", "progress" to "Progression", "error" to "Erreur", "offline" to "Hors connexion", "slow" to "Chargement lent").forEach { (id, label) ->
                    AgentFilterChip("debug.scenario.$id", label, scenario == id, { scenario = id; AtelierAgent.simulation = id; actions++ }, { Text(label) })
                }
                // Hidden while no scenario is chosen, so the banner appears only after a chip is
                // tapped.
                if (scenario.isNotBlank()) Text("SIMULATION · $scenario", color = MaterialTheme.colorScheme.tertiary)
                // There is no else branch, so a blank or unknown id shows nothing here. In
                // "progress", each advance adds 0.15 capped at 0.95: 0.35, 0.50, 0.65, 0.80, 0.95,
                // then it stays at 0.95. toInt truncates the percentage shown.
                when (scenario) {
                    "empty" -> Text("Aucun élément · modifiez les filtres ou ajoutez une application.")
                    "progress" -> { LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth()); Text("${(progress*100).toInt()} % · données simulées"); AgentTextButton("debug.progress.advance", "Avancer la simulation", { progress = (progress + .15f).coerceAtMost(.95f); actions++ }) { Text("Avancer la simulation") } }
                    "error" -> Text("Erreur simulée : le traitement peut être repris. Vos choix sont conservés.", color = MaterialTheme.colorScheme.error)
                    "offline" -> Text("Hors connexion · copie locale conservée · synchronisation en attente (simulation).")
                    "slow" -> { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()); Text("Chargement simulé · interface utilisable.") }
                }
                Text("$actions action(s) locale(s)", style = MaterialTheme.typography.bodySmall)
                // Restores all four values that reset covers, including the shared simulation, to
                // their starting state while leaving the dialog open.
                AgentTextButton("debug.reset", "Réinitialiser la simulation", { scenario = ""; AtelierAgent.simulation = ""; progress = .35f; actions = 0 }) { Text("Réinitialiser la simulation") }
            }
        }
    )
}

/**
 * Fixed button content declared with a RowScope receiver, which is the shape the content slot of a
 * button takes.
 */
private val openLaboratoryButtonContent: @Composable RowScope.() -> Unit = {
    Text("Ouvrir le laboratoire")
}

private val closeAgentButtonContent: @Composable RowScope.() -> Unit = {
    Text("Fermer")
}

/**
 * A plain composable with no receiver, the shape of a dialog title slot such as the one used
 * above.
 */
private val laboratoryTitle: @Composable () -> Unit = { Text("Laboratoire de test") }

private val advanceButtonContent: @Composable RowScope.() -> Unit = {
    Text("Avancer")
}

/**
 * Same RowScope content shape as the other button lambdas.
 */
private val resetSimulatedDataButtonContent: @Composable RowScope.() -> Unit = {
    Text("Réinitialiser les données simulées")
}
