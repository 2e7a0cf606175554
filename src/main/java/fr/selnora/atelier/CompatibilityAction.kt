/*
 * Asks the relay which versions of one package fit a device profile, then publishes the package
 * and its version list through shared Compose state. Invoking it starts the work through
 * MainActivity.runAtelier, which also receives the busy, status and profileError states. The relay
 * request runs on the IO dispatcher.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class CompatibilityAction(
    private val pkg: String,
    private val relay: Relay,
    private val profile: JSONObject,
    private val originalChoices: MutableState<Pair<String, List<String>>?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val profileError: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        MainActivity.runAtelier(scope, busy, status, profileError) {
            // Ask the relay which versions of the package match the device profile
            val report = withContext(Dispatchers.IO) {
                JSONObject(relay.request("/api/catalog/$pkg/compatibility", "POST", profile))
            }
            // Both the package and its versions are set in one assignment. Any entry without a
            // "version" string makes getString throw before this state changes.
            originalChoices.value =
                pkg to report.getJSONArray("versions").objects().map { it.getString("version") }
        }
    }
}
