package fr.selnora.atelier

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Item content for a lazy list, invoked once per index; it holds the list and the shared state
 * holders so every row reads the same busy flag.
 */
internal class SourcesItemContent(
    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val onRefresh: () -> Unit,
    private val relay: Relay,
    private val busy: MutableState<Boolean>,
    private val archived: MutableState<JSONArray>,
    private val notice: MutableState<String>,
    private val error: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Index must be within items, or this throws.
        val source = items[index]
        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the text take the remaining width, keeping the button at the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = source.optString("name"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = source.optString("locator"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // getString throws if "id" is missing, while optString falls back to an empty string.
            AgentTextButton(
                id = "sources.archived.restore.${source.getString("id")}",
                label = "Restaurer ${source.optString("name")}",
                enabled = !busy.value,
                onClick = remember(scope, onRefresh, relay, source) {
                    {
                        // The click lambda is only rebuilt when scope, onRefresh, relay or source
                        // changes; the state holders are passed as holders, not values.
                        relay.restoreArchivedSource(
                            source = source,
                            archived = archived,
                            notice = notice,
                            scope = scope,
                            onRefresh = onRefresh,
                            busy = busy,
                            error = error,
                        )
                    }
                },
            ) {
                Text("Restaurer")
            }
        }
    }
}
