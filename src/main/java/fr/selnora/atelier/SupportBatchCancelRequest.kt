/*
 * POSTs an empty JSON object to the batch's cancel path; getString throws if the batch has no id.
 */
package fr.selnora.atelier

import org.json.JSONObject

class SupportBatchCancelRequest(
    private val relay: Relay,
    private val batch: JSONObject
) {
    fun run(): String =
        relay.request("/api/support-batches/${batch.getString("id")}/cancel", "POST", JSONObject())
}
