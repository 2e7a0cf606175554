/*
 * Runs the client update check on the IO dispatcher, returning its JSON result or null.
 */
package fr.selnora.atelier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun clientUpdateCheck(activity: MainActivity): JSONObject? =
    withContext(Dispatchers.IO) { ClientUpdates.check(activity) }
