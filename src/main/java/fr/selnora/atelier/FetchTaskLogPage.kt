/*
 * Reads, on the IO dispatcher, up to 100 log entries of a job from the relay after the cursor's
 * value, and the local journal's tail for the same job.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import fr.selnora.shared.Journal
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun fetchTaskLogPage(
    relay: Relay,
    jobId: String,
    cursor: MutableState<String>,
): Pair<Result<JSONObject>, List<JSONObject>> = withContext(Dispatchers.IO) {
    val relayPage = runCatching {
        JSONObject(
            relay.request(
                "/api/jobs/$jobId/logs?after=" +
                    URLEncoder.encode(cursor.value, "UTF-8") + "&limit=100"
            )
        )
    }
    // A local failure yields an empty list, while a relay failure stays in the returned Result for
    // the caller.
    val localPage = runCatching { Journal.jobTail(jobId, 100) }
    relayPage to localPage.getOrElse { emptyList() }
}
