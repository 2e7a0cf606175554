package fr.selnora.atelier

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect


/** The list once loaded and empty. */
private val OriginalsEmpty = OriginalsScreenLabels.noOriginalsItem

/** Bascule Sources / Originaux. */
@Composable
fun SourcesTabs(selected: Int, onSelect: (Int) -> Unit) {
    // The index of each button is what onSelect receives, so 0 stands for Sources and 1 for
    // Originaux, and callers must pass the same numbering back as selected.
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        // itemShape(i, 2) rounds only the outer corners of a two-item row: index 0 gets the left
        // end and index 1 the right end, so adding a third label here also needs the count 2
        // changed.
        listOf("Sources", "Originaux").forEachIndexed { i, label ->
            SegmentedButton(
                shape = SegmentedButtonDefaults.itemShape(i, 2),
                onClick = { onSelect(i) },
                selected = selected == i,
                icon = {
                    SegmentedButtonDefaults.Icon(active = selected == i) {
                        // Index 0 gets the Extension icon and any other index the Download icon;
                        // the null content description leaves the text label as the only
                        // accessible name.
                        Icon(
                            if (i == 0) Icons.Outlined.Extension else Icons.Outlined.Download,
                            null, Modifier.size(18.dp),
                        )
                    }
                },
                label = { Text(label) },
            )
        }
    }
}

/**
 * Shortens the two ARM ABI names for display; "x86_64" and any other string are returned
 * unchanged, so an unlisted ABI such as "x86" shows as is.
 */
fun abiLabel(abi: String) = when (abi) {
    "arm64-v8a" -> "ARM64"
    "armeabi-v7a" -> "ARM v7"
    "x86_64" -> "x86_64"
    else -> abi
}

@Composable
fun OriginalsScreen(relay: Relay, onImportFile: (String, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // items stays null until a load succeeds, which lets the list tell "not loaded yet" apart from
    // "loaded and empty".
    var items by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }

    // Each call launches a new coroutine in the composition scope and calls are not merged, but
    // the refresh button is disabled while loading is true.
    fun load() {
        scope.launch {
            loading = true
            // The old message is cleared before each fetch; on failure items keeps its previous
            // value, so the last good list stays visible above the new error.
            error = ""
            try {
                // The fetch runs on the IO dispatcher, and only the assignment of its result
                // happens back in the launching coroutine.
                items = withContext(Dispatchers.IO) { loadOriginals(relay) }
            } catch (e: Exception) {
                // A fixed French message is used when the exception carries no message of its own.
                error = e.message ?: "Liste indisponible"
            } finally {
                // Reset in finally on both success and failure, so the progress bar and the
                // disabled refresh button cannot stay stuck.
                loading = false
            }
        }
    }
    // With Unit as key the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // Au retour du navigateur intégré, on rafraîchit la liste.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The activity result is ignored: every return from the launched activity reloads the
        // list, whatever result code it sends.
        load()
    }

    LazyColumn(
        contentPadding = PaddingValues(bottom = 24.dp, top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Card {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Originaux à récupérer", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        AgentIconButton(
                            id = "originals.refresh",
                            label = "Actualiser les originaux",
                            onClick = { load() },
                            enabled = !loading,
                            content = OriginalsScreenLabels.refreshIcon,
                        )
                    }
                    Text(
                        "Quand le serveur ne peut pas télécharger un APK lui-même (captcha, build introuvable), il est listé ici avec la version, le build et l’architecture exacts. Choisissez l’architecture : le navigateur intégré s’ouvre sur le bon site et l’APK téléchargé est importé tout seul.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        item {
            // Because load() clears error in the same step that sets loading, the bar and the
            // error text are not shown together.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        }
        val list = items ?: emptyList()
        // The empty-state item appears only once a load has returned an empty list; before the
        // first result the list under the header is simply blank.
        if (items != null && list.isEmpty()) item(content = OriginalsEmpty)
        items(
            list,
            key = { it.optString("package") + "@" + it.optString("version") },
        ) { original ->
            val pkg = original.optString("package")
            // The display name falls back to the package name when the "name" key is absent.
            val name = original.optString("name", pkg)
            val version = original.optString("version")
            // A missing "archs" array gives zero architecture buttons, leaving only the file
            // import button on the card.
            val archs = original.optJSONArray("archs") ?: JSONArray()
            // Converts the JSON array to a List<Long> index by index; optLong turns a numeric
            // string like "13" into 13 and an unreadable entry into 0, and a missing array gives
            // an empty list.
            val codes = (original.optJSONArray("version_codes") ?: JSONArray()).let { a -> List(a.length()) { a.optLong(it) } }
            Card {
                Column(
                    Modifier.fillMaxWidth().padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        name,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "$pkg · version $version",
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Un bouton par architecture : ouvre le navigateur intégré sur cette build.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // One button per array entry, in array order; the horizontal scroll keeps
                        // a long ABI list from widening the card.
                        for (i in 0 until archs.length()) {
                            val arch = archs.optString(i)
                            // Every architecture button shares the id "originals.import" and
                            // differs only by its label and by the arch handed to its click
                            // handler.
                            AgentIconButton(
                                id = "originals.import",
                                label = "Choisir ${abiLabel(arch)} pour import",
                                onClick = OriginalBrowserLauncher(importLauncher, context, pkg, original, version, codes, arch),
                            ) {
                                Text(abiLabel(arch))
                            }
                        }
                    }
                    // The file-import action is built from package and version only, so it is the
                    // same for every architecture of this entry.
                    AgentTextButton("originals.file", "Importer un fichier pour $name", ImportFileAction(onImportFile, pkg, version), content = OriginalsScreenLabels.importFileContent)
                }
            }
        }
    }
}
