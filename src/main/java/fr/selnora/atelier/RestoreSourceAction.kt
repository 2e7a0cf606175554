/*
 * Restores one archived source when invoked. It hands sourcesScreenTask the scope, refresh
 * callback, and busy and error holders along with a block. That block posts the source's id to the
 * restore endpoint on the IO dispatcher, then removes the source from the archived list and sets a
 * notice.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class RestoreSourceAction(
    private val relay: Relay,
    private val source: JSONObject,
    private val archivedState: MutableState<List<JSONObject>?>,
    private val noticeState: MutableState<String>,
    private val scope: CoroutineScope,
    private val onRefresh: () -> Unit,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        sourcesScreenTask(
            scope,
            onRefresh,
            busyState,
            errorState
        ) {
            withContext(Dispatchers.IO) {
                relay.request("/api/sources/restore", "POST", JSONObject().put("ids", JSONArray(listOf(source.getString("id")))))
            }
            // This runs only after the request returns, so a throwing request leaves the list
            // untouched; a null list stays null, and every entry with this id is dropped.
            archivedState.value = archivedState.value?.filterNot { it.getString("id") == source.getString("id") }
            noticeState.value = "Source restaurée."
        }
    }
}
