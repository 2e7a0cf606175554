/*
 * Handles a folder picked for APK exports: keeps access to it, stores its URI in the vault, then
 * saves any APK id that was waiting for a folder.
 */
package fr.selnora.atelier

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun exportFolderJob(
    activity: MainActivity,
    uri: Uri,
    relay: Relay,
    exportPath: MutableState<String>,
    exportPending: MutableState<String>,
    status: MutableState<String>,
) {
    // A persisted grant lets the stored folder URI be reused after the app restarts.
    activity.contentResolver.takePersistableUriPermission(
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
    )
    val folder = uri.toString()
    exportPath.value = folder
    relay.vault.set("apk_export_folder", exportPath.value)
    val pending = exportPending.value
    // Cleared before saving, so a save that throws is not attempted again later.
    exportPending.value = ""
    if (pending.isBlank()) {
        status.value = "Dossier des APK enregistré."
        return
    }
    saveApkToFolderJob(activity, pending)
    status.value = "APK sauvegardé dans ${ApkExports.label(activity)}."
}
