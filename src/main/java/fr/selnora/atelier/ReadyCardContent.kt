/*
 * Renders the card for one ready job as a column: an icon and name row, a version line, the patch
 * changelog, then install, export and discard buttons. One package value taken from the job JSON
 * keys both the icon and the catalog lookup. Each button gets an action object built inside
 * remember, so it is rebuilt only when that call's listed keys change. The export action also
 * receives the shared status, busy, error and pending-export states.
 */
package fr.selnora.atelier

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun ColumnScope.ReadyCardContent(
    json: JSONObject,
    relay: Relay,
    activity: MainActivity,
    exportFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    scope: CoroutineScope,
    catalog: MutableState<JSONObject>,
    reinstallJobs: Set<String>,
    exportPending: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    profileError: MutableState<String>,
    discardReady: MutableState<JSONObject?>,
) {
    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Uses source_package unless it is blank or the literal text "null", then falls back to
        // package; e.g. source_package "null" with package "a.b" gives "a.b".
        val pkg = json.optString("source_package").takeIf { it.isNotBlank() && it != "null" } ?: json.optString("package")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(pkg, relay)
            // A missing apps map or a missing entry leaves app null, so the title shows the
            // package instead.
            val app = catalog.value.optJSONObject("apps")?.optJSONObject(pkg)
            Text(app?.optString("name") ?: pkg, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        }
        Text("${json.optString("version")} · patchs ${json.optString("patch_version")}")
        PatchChangelogCard(pkg, relay)
        // Button ids embed the job value, and getString throws if job is absent.
        AgentButton(
            id = "ready.${json.getString("job")}.install",
            label = "Installer",
            onClick = remember(activity, json) { AtelierInstallAction(activity, json) },
            content = { with(AtelierReinstallLabel(reinstallJobs, json)) { invoke() } },
        )
        AgentOutlinedButton(
            "ready.${json.getString("job")}.export",
            "Sauvegarder l’APK",
            remember(activity, exportFolder, scope, json) {
                // The remember keys leave out the MutableState arguments, so the remembered action
                // keeps the state objects it was first given.
                AtelierExportAction(json, activity, exportPending, exportFolder, status, scope, busy, profileError)
            },
        ) {
            Text("Sauvegarder l’APK")
        }
        AgentTextButton("ready.${json.getString("job")}.discard", "Retirer cet APK prêt", remember(json) { AtelierDiscardAction(json, discardReady) }) {
            Text("Purger de la liste")
        }
    }
}
