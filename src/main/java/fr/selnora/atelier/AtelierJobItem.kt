/*
 * Renders one entry of a lazy list of job JSONObjects, taking the package, id and version from
 * each and passing them to AtelierCardContent inside a Card.
 */
package fr.selnora.atelier

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class AtelierJobItem(
    private val items: List<Any?>,
    private val activity: MainActivity,
    private val tab: MutableIntState,
    private val relay: Relay,
    private val catalog: MutableState<JSONObject>,
    private val status: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val job = items[index] as JSONObject
        val pkg = job.optString("package")
        // A blank "id" falls back to "job_id", and if both are missing the id is empty.
        val id = job.optString("id").ifBlank { job.optString("job_id") }
        // The version under "recipe" wins whenever "recipe" is an object, even if it is empty. The
        // top-level "version" is used only when "recipe" is missing or is not an object.
        val version = job.optJSONObject("recipe")?.optString("version")
            ?: job.optString("version")
        Card {
            with(AtelierCardContent(
                version,
                id,
                activity,
                tab,
                pkg,
                relay,
                catalog,
                status
            )) { invoke() }
        }
    }
}
