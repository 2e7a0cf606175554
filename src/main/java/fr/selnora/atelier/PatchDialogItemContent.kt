/*
 * Renders one lazy-list row as a button for a patch version; a click stores that version and hides
 * the list.
 */
package fr.selnora.atelier

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

@Composable
fun LazyItemScope.PatchDialogItemContent(
    index: Int,
    items: List<Any>,
    version: MutableState<String?>,
    showVersions: MutableState<Boolean>,
) {
    // Each item must be a JSONObject with a string "version" key, or the cast or lookup throws.
    val item = items[index] as JSONObject
    val patchVersion = item.getString("version")
    // The remember key rebuilds the click lambda only when this row's version changes.
    AgentTextButton(
        id = "patch.version.$patchVersion",
        label = patchVersion,
        onClick = remember(patchVersion) {
            {
                // Pick this version and close the version list
                version.value = patchVersion
                showVersions.value = false
            }
        },
    ) {
        Text(patchVersion)
    }
}
