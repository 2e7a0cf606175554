package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class FavoriteToggle(private val pkg: String, private val displayPrefs: JSONObject, private val activity: MainActivity, private val relay: Relay, private val selectedApps: MutableState<List<String>>) : () -> Unit {
  override fun invoke() {
    // A missing package entry or missing flag counts as false, so the first tap marks the app
    // favorite.
    MainActivity.displayPreference(displayPrefs, activity, relay, selectedApps, pkg, "favorite", displayPrefs.optJSONObject(pkg)?.optBoolean("favorite") != true)
  }
}

/**
 * Sets [key] (favorite, hidden) of [pkg]'s display preferences to [value]: shown at once, kept for
 * the next start and sent to the server through the preferences queue. A hidden app also leaves
 * the selection.
 */
internal fun MainActivity.Atelier.displayPreference(displayPrefs: JSONObject, activity: MainActivity, relay: Relay, selectedApps: MutableState<List<String>>, pkg: String, key: String, value: Boolean) {
    val entry = (displayPrefs.optJSONObject(pkg) ?: JSONObject().also { displayPrefs.put(pkg, it) }).put(key, value)
    activity.remotePrefs.value = JSONObject(displayPrefs.toString())
    relay.vault.set("app_preferences", activity.remotePrefs.value.toString())
    activity.preferences.queue("/api/app-preferences/$pkg", entry)
    // A failed send stays queued; the next refresh sends it again.
    activity.lifecycleScope.launch(Dispatchers.IO) { runCatching { activity.preferences.flush() } }
    if (key == "hidden" && value) selectApp(relay, selectedApps, pkg, false)
}
