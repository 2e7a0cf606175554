/*
 * Gives a source's enable switch a spoken label built from the source's name.
 */
package fr.selnora.atelier

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import org.json.JSONObject

/** Nomme l'interrupteur pour TalkBack (« Activer la source … »). */
class SourceEnabledSemantics(private val source: JSONObject) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The label is rebuilt from the current name each time these semantics are applied.
        semantics.contentDescription = "Activer la source ${source.optString("name")}"
    }
}
