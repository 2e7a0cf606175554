package fr.selnora.atelier

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each parsed field sits beside a matching Text string. All fields start empty, null or 0L.
 */
class MainSyncCache {
    var key = ""
    var body: JSONObject? = null
    var profiles: List<JSONObject> = emptyList()
    var profilesText = ""
    var jobs: List<JSONObject> = emptyList()
    var jobsText = ""
    var batches: List<JSONObject> = emptyList()
    var batchesText = ""
    var upcoming: List<JSONObject> = emptyList()
    var upcomingText = ""
    var appPrefs: JSONObject? = null
    var appPrefsText = ""
    var settings: JSONObject? = null
    var settingsText = ""
    var catalog: JSONObject? = null
    var catalogText = ""
    var lastImportAttempt = ""
    var importIssue = ""
    var maintenanceIssue = ""
    var lastLocalReconcile = 0L
    var lastMaintenance = 0L
    var lastDiagnosticFlush = 0L

    /**
     * Saves [packageName]'s profile ([overrides] with its [patches]) with automatic updates
     * [enabled], then fetches the catalog again, which the result carries. [sync] is the screen's
     * projection of the last sync, kept as is.
     */
    suspend fun updateAutomation(relay: Relay, packageName: String, enabled: Boolean, patches: JSONArray, overrides: JSONObject, sync: Map<String, Any>): Result<JSONObject> = runCatching {
        withContext(Dispatchers.IO) {
            val profile = JSONObject(overrides.toString()).put("selection", patches).put("auto_patch", enabled)
            relay.request("/api/profiles/${Uri.encode(packageName)}", "PUT", profile)
            JSONObject(relay.request("/api/catalog")).also {
                catalog = it
                catalogText = it.toString()
                relay.vault.set("catalog", catalogText)
            }
        }
    }

    /** The commands the server lists for the phone, from the [since]-th on. */
    suspend fun pollEvents(relay: Relay, sync: Map<String, Any>, since: Int): Result<JSONArray> = runCatching {
        withContext(Dispatchers.IO) {
            val commands = JSONObject(relay.request("/api/sync")).optJSONArray("remote_commands") ?: JSONArray()
            JSONArray(commands.objects().drop(since))
        }
    }
}
