/*
 * A no-argument callback that reads the job's "package" field and passes it, with the id, to
 * MainActivity.installOrRecover.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class InstallOrRecoverAction(
    private val id: String?,
    private val job: JSONObject,
    private val activity: MainActivity,
    private val status: MutableState<String>,
    private val tab: MutableIntState
) : () -> Unit {
    override fun invoke() {
        val packageName = job.optString("package")
        // checkNotNull throws IllegalStateException when id is null, so this must only run for
        // jobs with an id.
        MainActivity.installOrRecover(activity, status, tab, checkNotNull(id), packageName)
    }
}
