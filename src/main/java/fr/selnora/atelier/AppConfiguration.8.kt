package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Body of the version dialog: header with the app icon and title, the version list and the action row.
@Composable
internal fun VersionFirstDialogSurface(
    packageName: String,
    versions: List<JSONObject>,
    relay: Relay,
    title: String,
    onDismiss: () -> Unit,
    loading: Boolean,
    error: String,
    selectedVersion: String,
    onChoosePatches: () -> Unit,
    versionItems: LazyListScope.() -> Unit,
) {
    // The 720dp cap applies inside the 12dp outer padding and bounds the whole dialog, which the
    // list's weight relies on.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(12.dp).heightIn(max = 720.dp),
        shape = MaterialTheme.shapes.extraLarge,
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(packageName, relay)
                // Weight lets a long title shrink instead of pushing the close button out of the
                // row.
                Text(
                    title,
                    Modifier.weight(1f).padding(start = 10.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
                AgentIconButton("appconfiguration.iconbutton.020", "1 \u00b7 Version et source", onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
            // Weight makes the list take only the height left after the header and action row, so
            // the buttons stay visible when the list is long.
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = versionItems,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Cancel and the close icon both call onDismiss.
                AgentTextButton("appconfiguration.textbutton.025", "Annuler", onDismiss) {
                    Text("Annuler")
                }
                // A blank selection is accepted; otherwise it has to name one of the listed versions.
                val canChoose = !loading && error.isBlank() && versions.isNotEmpty() &&
                    (selectedVersion.isBlank() || versions.any { it.optString("version") == selectedVersion })
                // Disabled while loading, when an error is shown, or when no versions are listed,
                // in addition to the selection rule above.
                AgentButton(
                    "appconfiguration.button.026",
                    "Choisir les patchs",
                    onChoosePatches,
                    enabled = canChoose,
                ) {
                    Text("Choisir les patchs")
                }
            }
        }
    }
}
