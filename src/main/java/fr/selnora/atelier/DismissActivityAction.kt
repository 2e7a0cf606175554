/*
 * Wraps a no-argument callback that hands the captured id, job and batch lists, activity and
 * status to MainActivity.dismissActivity.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class DismissActivityAction(
    private val id: String,
    private val jobs: List<JSONObject>,
    private val batches: List<JSONObject>,
    private val activity: MainActivity,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        MainActivity.dismissActivity(jobs, batches, activity, status, id)
    }
}
