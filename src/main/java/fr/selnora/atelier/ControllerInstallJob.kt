/*
 * Ensures the controller package is downloaded on the IO dispatcher, then asks ClientUpdates to
 * launch its installer, with checking cleared on every outcome.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun controllerInstallJob(context: Context, message: MutableState<String>, checking: MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) { prepareControllerDownload(context) }
        // An empty message means the installer launched; false leaves a notice that installation
        // follows the ongoing preparation.
        message.value = if (ClientUpdates.launchInstaller(context, "controller")) "" else "Installation proposée après la préparation en cours."
    } catch (error: Exception) {
        message.value = "Mise à jour impossible : ${error.localizedMessage ?: "réseau indisponible"}"
    } finally {
        checking.value = false
    }
}
