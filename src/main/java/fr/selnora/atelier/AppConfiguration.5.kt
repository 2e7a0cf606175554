package fr.selnora.atelier

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card content of the patch dialog: the auto-add switch row followed by its explanatory text.
@Composable
private fun ColumnScope.PatchSwitchColumnContent(readOnly: Boolean, state: MutableState<Boolean>) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the label all the width the switch leaves, so the switch stays at the
            // row's end and a long label wraps instead of pushing it out.
            Text(text = "Ajouter les nouveaux patchs", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // In read-only mode the switch still shows the caller's current value but cannot
            // change it. Otherwise each toggle writes straight into the caller-owned state.
            AgentSwitch(
                id = "appconfiguration.switch.007",
                label = "Ajouter automatiquement les nouveaux patchs",
                checked = state.value,
                onCheckedChange = { state.value = it },
                modifier = Modifier.semantics { contentDescription = "Ajouter automatiquement les nouveaux patchs" },
                enabled = !readOnly,
            )
        }
        Text(
            text = "Les nouveaux patchs sont cochés à leur publication. Un patch retiré quitte la préparation, mais son choix reste dans l’historique.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
