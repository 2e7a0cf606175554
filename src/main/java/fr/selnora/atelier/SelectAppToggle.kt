/*
 * Applies a selection change and, when an app is selected without a profile, opens its editor with
 * empty fields and no pinned version.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class SelectAppToggle(private val pkg: String, private val profile: JSONObject?, private val relay: Relay, private val selectedApps: MutableState<List<String>>, private val profileError: MutableState<String>, private val versionChosen: MutableState<Boolean>, private val editingVersion: MutableState<String?>, private val editing: MutableState<String>) : (Boolean) -> Unit {
  override fun invoke(selected: Boolean) {
    selectApp(relay, selectedApps, pkg, selected)
    // Deselecting, or selecting an app that already has a profile, only changes the selection.
    if (selected && profile == null) {
      profileError.value = ""
      versionChosen.value = false
      editingVersion.value = ""
      editing.value = pkg
    }
  }
}
