/*
 * Downloads an update part on the IO dispatcher, then tries to open the Android installer and
 * writes a status that says whether it opened.
 */
package fr.selnora.atelier

import fr.selnora.atelier.MainActivity.Atelier.setStatus
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun launchDownloadedPart(activity: MainActivity, part: String, status: MutableState<String>) {
    withContext(Dispatchers.IO) { downloadUpdatePart(activity, part) }
    // Runs after the download completes; a false result means the installer was not opened now.
    val launched = ClientUpdates.launchInstaller(activity, part)
    setStatus(status, if (launched) "APK vérifié · installateur Android ouvert." else "APK vérifié · l’installation sera proposée après la préparation en cours.")
}
