package fr.selnora.atelier

import android.net.Uri

/**
 * Binds the export launcher and shared state so the screen only supplies an APK id; exportApk does
 * the actual work.
 */
internal class ExportApkAction(
    private val activity: MainActivity,
    private val exportPending: androidx.compose.runtime.MutableState<String>,
    private val exportFolder: androidx.activity.compose.ManagedActivityResultLauncher<Uri?, Uri?>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val profileError: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        MainActivity.Atelier.exportApk(
            activity,
            exportPending,
            exportFolder,
            status,
            scope,
            busy,
            profileError,
            id,
        )
    }
}
