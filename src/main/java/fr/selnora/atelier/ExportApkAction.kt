/*
 * Wraps MainActivity.exportApk as a no-argument callback, passing the held states, folder launcher
 * and scope through unchanged along with the captured id.
 */
package fr.selnora.atelier

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ExportApkAction(
    private val id: String?,
    private val activity: MainActivity,
    private val exportPending: MutableState<String>,
    private val exportFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val status: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val profileError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // checkNotNull throws IllegalStateException at call time when the id is null, so an export
        // starts only with a known id.
        MainActivity.exportApk(activity, exportPending, exportFolder, status, scope, busy, profileError, checkNotNull(id))
    }
}
