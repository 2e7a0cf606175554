/*
 * Runs ClientUpdates.check on the IO dispatcher and returns its JSON to the caller.
 */
package fr.selnora.atelier

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun controllerManifestFetch(context: Context): JSONObject =
    withContext(Dispatchers.IO) { ClientUpdates.check(context) }
