package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun incidentPreview(
    client: Boolean,
    relay: Relay,
    incident: JSONObject,
    report: MutableState<JSONObject?>,
    comment: MutableState<String>,
    preview: MutableState<String?>,
) {
    val text = withContext(Dispatchers.IO) {
        // With client set, report.value must be non-null and the stored report is fetched
        // by id; otherwise the incident and comment are posted for preview.
        val result = if (client) relay.request("/api/error-reports/${report.value!!.getString("id")}") else relay.request("/api/error-reports/preview", "POST", Incidents.body(incident, comment.value))
        val pretty = JSONObject(result).toString(2)
        // Very long reports are cut to 30000 characters
        if (pretty.length > 30000) pretty.take(30000) + "\n… Extrait : le rapport complet reste disponible sur le VPS." else pretty
    }
    // Assigned after withContext returns, so the state is written on the caller's context, not IO.
    preview.value = text
}
