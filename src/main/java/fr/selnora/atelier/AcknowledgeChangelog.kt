package fr.selnora.atelier

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Ouvre le journal de la source choisie, mémorise la version vue sur l'appareil
 * et incrémente la révision des versions vues.
 */
class AcknowledgeChangelog(
    private val source: JSONObject,
    private val seenPrefs: SharedPreferences,
    private val body: JSONObject?,
    private val changelogForDelegate: MutableState<JSONObject?>,
    private val seenRevisionDelegate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        changelogForDelegate.value = source
        // The version is keyed by the source id, and a null body stores an empty version. apply()
        // writes asynchronously.
        seenPrefs.edit().putString(source.optString("id"), body?.optString("version").orEmpty()).apply()
        // Bumping the revision signals that the seen versions changed.
        seenRevisionDelegate.value = seenRevisionDelegate.value + 1
    }
}
