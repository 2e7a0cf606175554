/*
 * Submits an incident with its comment on the IO dispatcher, stores the returned report in shared
 * state, then calls onChanged.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sendIncident(
    onChanged: () -> Unit,
    ctx: Context,
    incident: JSONObject,
    comment: MutableState<String>,
    report: MutableState<JSONObject?>,
) {
    // If submission throws, report keeps its old value and onChanged is skipped.
    report.value = withContext(Dispatchers.IO) { submitIncident(ctx, incident, comment) }
    onChanged()
}
