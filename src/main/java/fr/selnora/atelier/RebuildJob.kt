package fr.selnora.atelier

import org.json.JSONObject

/** Discards the ready update of one existing job, asks the relay to rebuild it and allows the rebuild. */
internal suspend fun rebuildJob(
    activity: MainActivity,
    id: String,
    relay: Relay
) {
    ReadyUpdates.discard(activity, id)
    // If this throws, the update stays discarded and the rebuild is never allowed.
    relay.request("/api/jobs/$id/rebuild", "POST", JSONObject())
    ReadyUpdates.allowRebuild(activity, id)
}
