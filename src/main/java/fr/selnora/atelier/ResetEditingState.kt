/*
 * Opens the editor for one app with a cleared error, no version chosen, and the profile's pinned
 * version prefilled.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ResetEditingState(private val profile: JSONObject?, private val pkg: String, private val profileError: MutableState<String>, private val versionChosen: MutableState<Boolean>, private val editingVersion: MutableState<String?>, private val editing: MutableState<String>) : () -> Unit {
  override fun invoke() {
    profileError.value = ""
    versionChosen.value = false
    // A JSON null pin reads back as the text "null" and is dropped, so a null profile, missing pin
    // or null pin all give "".
    editingVersion.value = profile?.optString("version_pin")?.takeIf { it != "null" }.orEmpty()
    editing.value = pkg
  }
}
