/*
 * Lays out one entry as a padded column with a row holding the icon, title, version and build
 * codes, then an optional note. Below that, one search button per ABI opens a web search in the
 * given launcher, and an import button hands the package and version to the caller. The search
 * address comes from originalRequestUrl, built from the same item, package, version and codes.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun OriginalsCardContent(
    item: JSONObject,
    pkg: String,
    onImportFile: (String, String) -> Unit,
    version: String,
    relay: Relay,
    codes: List<Long>,
    abis: List<String>,
    browser: ManagedActivityResultLauncher<Intent, ActivityResult>,
    ctx: Context,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(pkg, relay, 40.dp)
            Column(modifier = Modifier.weight(1f)) {
                // Uses the package name when the JSON object has no name key.
                Text(item.optString("name", pkg), style = MaterialTheme.typography.titleMedium)
                // Example: version 2.1 with codes [41, 42] shows "Version 2.1 · build 41 / 42". An
                // empty list shows the unspecified-build text instead.
                Text("Version $version" + (if (codes.isNotEmpty()) " · build ${codes.joinToString(" / ")}" else " · build non précisé"), style = MaterialTheme.typography.bodySmall)
            }
        }
        // Without a fallback, optString gives an empty string for a missing key, so the blank
        // check hides the note.
        val note = item.optString("message")
        if (note.isNotBlank()) Text(note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3)
        // One search button per supported ABI
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty abis list leaves this row empty, so no search is offered.
            for (abi in abis) {
                AgentFilledTonalButton("original.$abi", "Chercher ${item.optString("name", pkg)} ${abiLabel(abi)}", {
                    // Each click rebuilds the address with this button's own abi.
                    browser.launch(Intent(Intent.ACTION_VIEW, Uri.parse(originalRequestUrl(ctx, item, pkg, version, codes, abi))))
                }, Modifier.weight(1f)) { AbiLabelRowContent(abi)(this) }
            }
        }
        AgentTextButton("original.import", "Importer un fichier pour ${item.optString("name", pkg)}", { onImportFile(pkg, version) }) { Text("J'ai téléchargé une version") }
    }
}

/** A web search for this exact build (name, package, version, build codes, ABI) of the original. */
internal fun originalRequestUrl(ctx: Context, item: JSONObject, pkg: String, version: String, codes: List<Long>, abi: String): String =
    "https://www.google.com/search?q=" + Uri.encode(listOf(item.optString("name", pkg), pkg, version, codes.joinToString(" "), abi, "apk").filter { it.isNotBlank() }.joinToString(" "))
