package fr.selnora.atelier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Recommande la source hors thread principal. */
suspend fun recommendInBackground(relay: Relay, audit: JSONObject) {
    // relay.request returns synchronously, so it runs off the main thread.
    withContext(Dispatchers.IO) { recommendSource(relay, audit) }
}
