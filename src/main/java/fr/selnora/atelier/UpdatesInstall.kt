/*
 * Downloads one update part on the IO dispatcher and reports progress in the message state, then
 * opens the installer.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updatesInstall(
    ctx: Context,
    part: String,
    message: MutableState<String?>,
) {
    withContext(Dispatchers.IO) {
        // The percentage uses integer division, so 512 of 2048 bytes shows 25 %; an unknown total
        // of 0 or less shows a generic message.
        ClientUpdates.download(ctx, part) { done, total ->
            message.value = if (total > 0) "Téléchargement ${done * 100 / total} %" else "Téléchargement en cours"
        }
    }
    val launched = ClientUpdates.launchInstaller(ctx, part)
    // The message tells whether the installer opened now or will be offered later.
    message.value = if (launched) "APK vérifié · installateur Android ouvert." else "APK vérifié · l’installation sera proposée dès la fin de la préparation."
}
