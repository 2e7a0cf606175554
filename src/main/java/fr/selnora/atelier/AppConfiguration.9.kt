package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun VersionItemContent(version: JSONObject, selectedVersionState: MutableState<String>) {
    val name = version.optString("version")
    // The card is highlighted when its version string equals the stored selection; an empty
    // selection means the automatic choice.
    val selected = selectedVersionState.value == name
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = { selectedVersionState.value = name },
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AgentRadioButton("appconfiguration.radiobutton.024", "Sélectionner la version $name", selected, { selectedVersionState.value = name })
            Column(Modifier.weight(1f), Arrangement.spacedBy(4.dp)) {
                Text(name, style = MaterialTheme.typography.bodyMedium, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                // A missing "bundle_bundled" flag counts as not installed.
                if (version.optBoolean("bundle_bundled", false)) Text("Bundle installé", style = MaterialTheme.typography.bodySmall)
                if (version.has("symbol")) Text("Symbolisation disponible", style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    val tags = version.optJSONArray("availability_tags")
                    // Without an "availability_tags" array no chips are drawn. Each tag is shown
                    // by its string form, whatever its JSON type.
                    if (tags != null) for (index in 0 until tags.length()) {
                        val tag = tags.opt(index)
                        AssistChip(
                            modifier = Modifier.semantics { contentDescription = "Version $name · ${tag.toString()}" },
                            onClick = {},
                            label = { Text(tag.toString()) },
                        )
                    }
                }
            }
        }
    }
}

// Fills the version dialog's list: channel and pre-release switches, the automatic choice,
// one entry per available version and the warnings.
private fun LazyListScope.versionFirstDialogLazyContent(
    packageName: String,
    versions: List<JSONObject>,
    channelState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    bundleInfoState: MutableState<JSONObject>,
    usePrereleaseState: MutableState<Boolean>,
    errorState: MutableState<String>,
    selectedVersionState: MutableState<String>,
) {
    item { Text("Version de l’application", style = MaterialTheme.typography.titleSmall) }
    // The development card shows for these two packages, and also whenever the channel is already
    // "dev", so that a dev channel can always be switched back to stable.
    val developmentSource = listOf("com.google.android.youtube", "com.google.android.apps.youtube.music").contains(packageName) || channelState.value == "dev"
    if (developmentSource) item {
        OutlinedCard {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Patchs Landadex en développement", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    AgentSwitch(
                        "appconfiguration.switch.021",
                        "Patchs Landadex expérimentaux",
                        channelState.value == "dev",
                        { enabled -> channelState.value = if (enabled) "dev" else "stable" },
                        Modifier.semantics { contentDescription = "Patchs Landadex expérimentaux" },
                    )
                }
                Text(
                    "Choisit la publication officielle des patchs. Vos choix sont conservés. Une version de développement peut introduire des régressions.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The bundle and engine versions are read only once loading is over, when the
                // bundle info is filled.
                if (!isLoadingState.value) {
                    val bundleVersion = bundleInfoState.value.optString("version")
                    val engine = bundleInfoState.value.optJSONObject("engine")
                    Text("Bundle $bundleVersion · moteur ${engine?.optString("version")}", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Versions d’application expérimentales", Modifier.weight(1f))
            AgentSwitch(
                "appconfiguration.switch.022",
                "Versions d’application expérimentales",
                usePrereleaseState.value,
                { enabled -> usePrereleaseState.value = enabled },
                Modifier.semantics { contentDescription = "Versions d’application expérimentales" },
            )
        }
    }
    item { HorizontalDivider() }
    if (isLoadingState.value) { item { CircularProgressIndicator() } }
    if (errorState.value.isNotBlank()) { item { Text(errorState.value, color = MaterialTheme.colorScheme.error) } }
    // The automatic entry is offered only when at least one version exists to resolve it against.
    if (versions.isNotEmpty()) item {
        OutlinedCard(onClick = { selectedVersionState.value = "" }) {
            Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty selection stands for the automatic choice, so both clicking the card
                // and clicking the radio button reset it to "".
                AgentRadioButton("appconfiguration.radiobutton.023", "Automatique", selectedVersionState.value.isBlank(), { selectedVersionState.value = "" })
                Column(Modifier.weight(1f), Arrangement.Top) { Text("Automatique", fontWeight = FontWeight.Bold); Text("Dernière version compatible avec les patchs choisis", style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
    // Each entry must carry a "version" string that differs from every other one: getString throws
    // when the field is missing, and the list rejects duplicate keys.
    items(versions, key = { version -> version.getString("version") }) { version ->
        VersionItemContent(version, selectedVersionState)
    }
    // The warning waits for loading to end so that a saved version does not flag as missing while
    // the list is still arriving. It only concerns an explicit choice, never the automatic one.
    if (selectedVersionState.value.isNotBlank() && versions.none { it.optString("version") == selectedVersionState.value } && !isLoadingState.value) item {
        Text(
            "La version enregistrée ${selectedVersionState.value} n’est pas proposée dans ce canal. Choisissez une autre version ; le profil enregistré reste intact.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The empty-list notice appears only after loading, so an empty list during the fetch shows
    // the spinner instead.
    if (!isLoadingState.value && versions.isEmpty()) item {
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no description because the text beside it carries the message.
                Icon(Icons.Default.Info, null)

                Text("Aucune version compatible n’a été trouvée pour la source sélectionnée.")
            }
        }
    }
}
