package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
                    label = { RepoUrlLabel() },
                    leadingIcon = { LinkIcon() },
                    singleLine = true,
                    trailingIcon = { Icon(Icons.Outlined.Code, contentDescription = null) },
                    id = "featureui.outlinedtextfield.007",
                )
                AgentButton(
                    onClick = {
                        task {
                            // The raw field text is passed untrimmed; the relay decides what
                            // counts as a repository or JSON URL.
                            withContext(Dispatchers.IO) { relay.submitSource(details = urlState.value, kind = SourceInputKind.URL) }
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

/** A page of its own: its title with a way to the settings, an optional subtitle, then [content]. */
@Composable
internal fun FeaturePage(
    title: String,
    subtitle: String?,
    onSettings: () -> Unit,
    contentPadding: PaddingValues,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(contentPadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            AgentIconButton("featurepage.settings", "Réglages", onSettings) { Icon(Icons.Outlined.Settings, contentDescription = null) }
        }
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        content()
    }
}

/** What the user reads when a call to the server fails: the server's refusal, or that it was not reached. */
internal fun describeRelay(e: Throwable): String = when (e) {
    is RelayHttpException -> e.message.orEmpty()
    is java.net.UnknownHostException, is java.net.ConnectException -> "VPS injoignable. Réessayez quand la connexion sera rétablie."
    else -> e.message ?: "Source inaccessible"
}
