/*
 * Keeps, in plain mutable fields, what one sync pass leaves for the next: parsed profiles, jobs,
 * batches, upcoming items, preferences, settings and catalog, each beside a same-named text field,
 * plus a key, issue messages and timestamps starting at zero.
 */
package fr.selnora.atelier

import org.json.JSONObject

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
}
