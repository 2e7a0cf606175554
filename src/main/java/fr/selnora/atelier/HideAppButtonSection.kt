/*
 * Draws one button that hides the current package: a tap hands the held display preferences,
 * relay, selection and package to MainActivity.displayPreference with the key "hidden" set to
 * true.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class HideAppButtonSection(
    private val displayPrefs: JSONObject,
    private val activity: MainActivity,
    private val relay: Relay,
    private val pkg: String,
    private val selectedApps: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(receiver: ColumnScope) {
        AgentTextButton("mainactivity.textbutton.015", "Masquer cette application", { MainActivity.displayPreference(displayPrefs, activity, relay, selectedApps, pkg, "hidden", true) }) {
            // No content description is given, so accessibility services rely on the button's own
            // text.
            Icon(Icons.Outlined.Close, contentDescription = null)
        }
    }
}
