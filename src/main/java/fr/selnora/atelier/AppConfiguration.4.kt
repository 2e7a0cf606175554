package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Libellé du bouton du patch « Clone ». */
@Composable
private fun PatchDialogButtonLabel(
    app: JSONObject,
    patches: MutableState<Set<String>>,
    text: RowScope,
) {
    // The label depends on whether the app's "name" is already in the selected patch set.
    // getString throws if the JSON has no "name".
    Text(
        if (app.getString("name") in patches.value) {
            "Clone sélectionné"
        } else {
            "Ajouter le patch Clone"
        },
    )
}

/** Section de choix de la version de l'application. */
@Composable
private fun PatchDialogVersionSection(
    packageName: String,
    inProgress: Boolean,
    device: String,
    scope: CoroutineScope,
    app: JSONObject,
    relay: Relay,
    chosenVersion: MutableState<String?>,
    loadingVersions: MutableState<Boolean>,
    arch64: MutableState<String?>,
    arch32: MutableState<String?>,
    patches: MutableState<Set<String>>,
    compatError: MutableState<String?>,
    versionChoices: MutableState<List<String>>,
    selectedVersion: MutableState<String>,
    sixFourBuild: MutableState<Boolean>,
    separateBuilds: MutableState<Boolean>,
    column: ColumnScope,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Version de l’application", style = MaterialTheme.typography.titleMedium)
        // A blank value, including whitespace only, means no version was chosen, so the automatic
        // label is shown instead.
        Text(
            selectedVersion.value.ifBlank { "Automatique · dernière version compatible" },
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only this exact version string for this exact package gets the ARMv7 notice. Any other
        // version, or the same version for another package, shows the general compatibility line.
        Text(
            if (
                selectedVersion.value == "447.0.0.55.81" &&
                packageName == "com.instagram.android"
            ) {
                "Build ARMv7 fourni et vérifié par son certificat éditeur. Les patchs ne déclarent pas ce numéro de build : leur compatibilité reste à vérifier."
            } else {
                "Les versions proposées respectent les patchs choisis, Android et les architectures de ce téléphone."
            },
            style = MaterialTheme.typography.bodySmall,
        )
        // The button is disabled while versions load or while inProgress is true, so loadVersions
        // cannot start a second time while one is running.
        AgentOutlinedButton(
            "appconfiguration.outlinedbutton.003",
            "Choisir la version",
            onClick = {
                loadVersions(
                    scope,
                    loadingVersions,
                    chosenVersion,
                    device,
                    app,
                    arch64,
                    arch32,
                    patches,
                    compatError,
                    versionChoices,
                    selectedVersion,
                    relay,
                    packageName,
                    sixFourBuild,
                    separateBuilds,
                )
            },
            enabled = !loadingVersions.value && !inProgress,
        ) {
            // The spinner takes the place of the label for as long as loadingVersions is true.
            if (loadingVersions.value) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text("Choisir la version")
            }
        }
        // This button shows only while a version is chosen. Resetting to "" brings back the
        // automatic label above and hides the button again.
        if (selectedVersion.value.isNotBlank()) {
            AgentTextButton(
                "appconfiguration.textbutton.004",
                "Revenir au choix automatique",
                onClick = {
                    selectedVersion.value = ""
                },
                content = { Text("Revenir au choix automatique") },
            )
        }
    }
}
