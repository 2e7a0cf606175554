package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun refreshDiagnosis(
    onChanged: () -> Unit,
    relay: Relay,
    incident: JSONObject,
    report: MutableState<JSONObject?>,
) {
    // optString never returns null, so a loaded report lacking an id never falls back to
    // server_id.
    val current = report.value
    // Without a loaded report, the incident's server id is used.
    val id = current?.optString("id") ?: incident.getString("server_id")
    val fresh = withContext(Dispatchers.IO) {
        requestDiagnose(relay, id)
    }
    report.value = fresh
    onChanged()
}
