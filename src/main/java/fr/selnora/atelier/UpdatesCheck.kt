/*
 * Fetches the update manifest on the IO dispatcher and stores it in the state, then sets the
 * confirmation message; if check throws, neither state changes.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun updatesCheck(
    ctx: Context,
    manifest: MutableState<JSONObject?>,
    message: MutableState<String?>,
) {
    manifest.value = withContext(Dispatchers.IO) { ClientUpdates.check(ctx) }
    message.value = "Versions vérifiées."
}
