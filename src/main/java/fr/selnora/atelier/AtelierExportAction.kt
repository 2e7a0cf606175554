/*
 * Adapts MainActivity.exportApk to a no-argument click callback. It binds the export state, folder
 * picker launcher, coroutine scope and error holders once, so the click site passes nothing.
 */
package fr.selnora.atelier

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AtelierExportAction(
    private val record: JSONObject,
    private val activity: MainActivity,
    private val exportPending: MutableState<String>,
    private val exportFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val status: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val profileError: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The job name is read at click time rather than at construction, so a JSONException from
        // a missing job key surfaces only when the user clicks.
        val job = record.getString("job")
        MainActivity.exportApk(activity, exportPending, exportFolder, status, scope, busy, profileError, job)
    }
}
