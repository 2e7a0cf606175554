package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SourcesScreen(
    relay: Relay,
    onSettings: () -> Unit,
    onSubmit: () -> Unit,
    contentPadding: PaddingValues,
    onFileImport: () -> Unit = {},
    onImportLandadex: () -> Unit = {},
    onWatchFolder: () -> Unit = {},
    scope: CoroutineScope,
) {
    // Saveable so a typed URL survives recreation; a successful submit does not clear it.
    val urlState = rememberSaveable { mutableStateOf("") }

    // Both flags are saveable, so the disabled state and the last error also survive recreation.
    var loading by rememberSaveable { mutableStateOf(false) }
    var submitError by rememberSaveable { mutableStateOf<String?>(null) }

    // Runs block in the scope while tracking the loading and error states.
    fun task(block: suspend () -> Unit) {
        // Loading is set and the old error cleared before block runs, so the button disables at
        // once and a stale message disappears during the retry.
        scope.launch {
            loading = true; submitError = null
            try {
                block()
                // onSubmit runs only when block returns normally; any Exception skips it and
                // becomes the message shown below.
                onSubmit()
            } catch (e: Exception) { submitError = describeRelay(e) }
            finally { loading = false }
        }
    }

    FeaturePage(
        title = "Atelier de construction",
        subtitle = null,
        onSettings = onSettings,
        contentPadding = contentPadding,
    ) {
        AgentCard("featureui.agentcard.006") {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Ajouter une source", style = MaterialTheme.typography.titleMedium)
                Text("Par URL", style = MaterialTheme.typography.labelLarge)
                AgentOutlinedTextField(
                    value = urlState.value,
                    onValueChange = { urlState.value = it },
                    contentDescription = "Dépôt GitHub / GitLab ou URL JSON",
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = { Icon(Icons.Outlined.Link, contentDescription = null) },
                    singleLine = true,
                    trailingIcon = { Icon(Icons.Outlined.Code, contentDescription = null) },
                    id = "featureui.outlinedtextfield.007",
                )
                AgentButton(
                    onClick = {
                        task {
                            // The raw field text is passed untrimmed; the relay decides what
                            // counts as a repository or JSON URL.
                            relay.submitSource(details = urlState.value, kind = SourceInputKind.URL)
                        }
                    },
                    label = "Ajouter la source",
                    enabled = !loading && urlState.value.isNotBlank(),
                    content = { Icon(Icons.Outlined.Add, contentDescription = null); AddSourceLabel() },
                    id = "featureui.button.008",
                )
                Text("Par fichier", style = MaterialTheme.typography.labelLarge)
                Text(
                    "Un bundle .mpp, ou une liste de dépôts en .txt ou .json " +
                        "(une adresse par ligne, ou propriétaire/dépôt).",
                    style = MaterialTheme.typography.bodySmall,
                )
                AgentOutlinedButton(
                    onClick = onFileImport,
                    label = "Ajouter par fichier",
                    enabled = !loading,
                    content = { AddByFileButtonContent() },
                    id = "featureui.outlinedbutton.009",
                )
                AgentOutlinedButton(
                    onClick = onImportLandadex,
                    label = "Importer un export Landadex",
                    content = { Icon(Icons.Outlined.FileDownload, contentDescription = null); ImportLandadexLabel() },
                    id = "featureui.outlinedbutton.010",
                )
                AgentTextButton(
                    onClick = onWatchFolder,
                    label = "Surveiller un dossier d’exports",
                    content = { Icon(Icons.Outlined.FolderOpen, contentDescription = null); WatchFolderLabel() },
                    id = "featureui.textbutton.011",
                )
            }
        }

        // Shown only while an error is set; the next task clears it when it starts.
        submitError?.let { AgentFeedback("Import", it) }
    }
}
