package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

// Synchronisation block of the sources screen: a title, the automatic-sync switch, the count of
// sources missing on this phone, and a manual sync button. What the server reports after each
// action is summed up in noticeState.
@Composable
internal fun SourcesSyncContent(scope: CoroutineScope, onBack: () -> Unit, relay: Relay, sourcesStatusState: MutableState<JSONObject?>, syncingState: MutableState<Boolean>, noticeState: MutableState<String>, errorState: MutableState<String>) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Synchronisation avec le serveur", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Ajout automatique")
                Text("Les sources ajoutées sur vos autres téléphones ou par le serveur arrivent ici sans action.", style = MaterialTheme.typography.bodySmall)
            }
            // A missing status or "enabled" key reads as off.
            val enabled = sourcesStatusState.value?.optBoolean("enabled") == true
            // Disabled until a status has loaded and while a sync runs, so the switch never starts
            // from an unknown value. Each change re-reads the status so the switch shows the
            // server's value.
            AgentSwitch("sources.sync.auto", "Ajout automatique des sources du serveur", enabled, enabled = !syncingState.value && sourcesStatusState.value != null, onCheckedChange = { value ->
                sourcesScreenTask(scope, onBack, syncingState, errorState) { syncSourcesVerbose(relay, value, noticeState, sourcesStatusState) }
            })
        }
        // A status not yet loaded counts as zero missing.
        val missing = sourcesStatusState.value?.optInt("missing") ?: 0
        // Both words agree with the count: 1 gives "1 source … absente", 3 gives "3 sources …
        // absentes".
        Text(if (missing > 0) {
            "$missing source${if (missing > 1) "s" else ""} de vos autres téléphones absente${if (missing > 1) "s" else ""} ici."
        } else {
            "Ce téléphone a toutes les sources du serveur."
        }, style = MaterialTheme.typography.bodySmall)
        // Gated by the same syncing flag as the switch. The status is re-read after the rescan so
        // the missing count updates.
        AgentOutlinedButton("sources.sync.now", "Synchroniser maintenant", enabled = !syncingState.value, onClick = {
            sourcesScreenTask(scope, onBack, syncingState, errorState) { syncSources(relay, noticeState, sourcesStatusState) }
        }) {
            SyncNowContent()
        }
    }
}
