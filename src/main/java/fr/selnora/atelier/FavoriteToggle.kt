package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class FavoriteToggle(private val pkg: String, private val displayPrefs: JSONObject, private val activity: MainActivity, private val relay: Relay, private val selectedApps: MutableState<List<String>>) : () -> Unit {
  override fun invoke() {
    // A missing package entry or missing flag counts as false, so the first tap marks the app
    // favorite.
    displayPreference(displayPrefs, activity, relay, selectedApps, pkg, "favorite", displayPrefs.optJSONObject(pkg)?.optBoolean("favorite") != true)
  }
}
