/*
 * Turns a control action chosen for one entry of a support batch into a queued request to that
 * entry's control endpoint. A "clear" action carries job and entry ids; any other action first
 * shows a status message.
 */
package fr.selnora.atelier

import org.json.JSONArray
import org.json.JSONObject

internal class BatchControlAction(
    private val batch: JSONObject,
    private val entry: JSONObject,
    private val activity: MainActivity,
    private val status: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(action: String) {
        // A missing position falls back to 0 through optInt, and a missing batch id makes
        // getString throw before anything is queued.
        val path = "/api/support-batches/${batch.getString("id")}/items/${entry.optInt("position")}/control"
        if (action == "clear") {
            // Only ids shaped like a 32-char hex job id are forwarded.
            val jobId = entry.optString("job_id").takeIf { it.matches(Regex("[a-f0-9]{32}")) }
            OptimisticActions.enqueue(
                activity,
                "batch:${batch.getString("id")}:${entry.optInt("position")}",
                "batch_clear",
                path,
                body = JSONObject().put("action", action),
                optimistic = JSONObject()
                    .put("jobs", JSONArray(listOfNotNull(jobId)))
                    .put("entries", JSONArray(listOf("${batch.getString("id")}:${entry.optInt("position")}"))),
            )
        } else {
            // "pause" and "force_pause" share one message, and any unlisted action gets the
            // cancellation text.
            val text = when (action) {
                "resume" -> "Reprise demandée."
                "pause", "force_pause" -> "Pause demandée \u00b7 arrêt au point prévu."
                else -> "Annulation demandée."
            }
            MainActivity.Atelier.setStatus(status, text)
            OptimisticActions.enqueue(
                activity,
                "batch:${batch.getString("id")}:${entry.optInt("position")}",
                "batch_command",
                path,
                body = JSONObject().put("action", action),
                optimistic = JSONObject().put("batch", batch.getString("id")).put("position", entry.optInt("position")),
            )
        }
    }
}
