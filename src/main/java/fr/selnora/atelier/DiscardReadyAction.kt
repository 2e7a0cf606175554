/*
 * Drops a ready item from the ready list, keyed by its job.
 */
package fr.selnora.atelier

import org.json.JSONObject

fun discardReady(activity: MainActivity, item: JSONObject) {
    val job = item.getString("job")
    ReadyUpdates.discard(activity, job)
}
