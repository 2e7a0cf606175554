/*
 * Builds the TalkBack label for an app badge: each entry of icons becomes a name through
 * AppNameMapper, which falls back to the package name itself.
 */
package fr.selnora.atelier

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import org.json.JSONObject

/** Décrit la pastille d'applications pour TalkBack. */
class AppsContentDescription(
    private val icons: List<String>,
    private val packages: List<String>,
    private val apps: JSONObject,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // With 5 packages and 3 icons, the label ends with " et 2 autres"; equal sizes add
        // nothing.
        semantics.contentDescription =
            "Applications : " +
                icons.joinToString(transform = AppNameMapper(apps)) +
                if (packages.size > icons.size) " et ${packages.size - icons.size} autres" else ""
    }
}
