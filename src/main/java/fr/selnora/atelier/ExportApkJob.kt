/*
 * Saves the APK, then names the export location; a failed save throws before status changes.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState

suspend fun exportApkJob(activity: MainActivity, id: String, status: MutableState<String>) {
    saveApkJob(activity, id)
    status.value = "APK sauvegardé dans ${ApkExports.label(activity)}."
}
