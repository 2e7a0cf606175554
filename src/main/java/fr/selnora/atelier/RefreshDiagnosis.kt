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
    val current = report.value
    // Without a loaded report, or one lacking an id, the incident's server id is used.
    val id = current?.optString("id")?.ifBlank { null } ?: incident.getString("server_id")
    report.value = withContext(Dispatchers.IO) {
        requestDiagnose(relay, id)
    }
    onChanged()
}
