/*
 * Draws one lazy-list row from the index it receives and reads everything else from fields set at
 * construction. The constructor used decides the row type: the public one always supplies a
 * Context, so invoke draws a card through SourcesCardContent. The internal one leaves ctx null, so
 * invoke draws the archived row, whose button wraps a RestoreSourceAction.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Item content for a lazy list, invoked once per index; it holds the list and the shared state
 * holders so every row reads the same state. Built for the active sources (a card each) or for
 * the archived ones (a row with its restore button).
 */
class SourcesItemContent private constructor(
    private val items: List<*>,
    private val relay: Relay,
    private val favorites: Set<*>,
    private val apps: JSONObject,
    private val ctx: Context?,
    private val seenRevision: MutableState<*>?,
    private val seenPrefs: SharedPreferences?,
    private val changelogFor: MutableState<*>?,
    private val scope: CoroutineScope?,
    private val onRefresh: () -> Unit,
    private val busy: MutableState<Boolean>?,
    private val archived: MutableState<List<JSONObject>?>?,
    private val notice: MutableState<String>?,
    private val error: MutableState<String>?,
) {
    /**
     * Active-source form: scope, onRefresh and the restore-side holders are left empty, and the
     * archived row never reads them because a non-null ctx routes invoke to the card.
     */
    constructor(
        items: List<*>,
        favorites: Set<*>,
        apps: JSONObject,
        relay: Relay,
        ctx: Context,
        seenRevision: MutableState<*>,
        seenPrefs: SharedPreferences,
        changelogFor: MutableState<*>,
    ) : this(items, relay, favorites, apps, ctx, seenRevision, seenPrefs, changelogFor, null, {}, null, null, null, null)

    /**
     * Archived form: ctx and the seen/changelog holders are null, favorites is empty and apps is
     * an empty JSONObject, so invoke always takes the archived branch.
     */
    internal constructor(
        items: List<JSONObject>,
        scope: CoroutineScope,
        onRefresh: () -> Unit,
        relay: Relay,
        busy: MutableState<Boolean>,
        archived: MutableState<List<JSONObject>?>,
        notice: MutableState<String>,
        error: MutableState<String>,
    ) : this(items, relay, emptySet<String>(), JSONObject(), null, null, null, null, scope, onRefresh, busy, archived, notice, error)

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items or the entry is not a JSONObject.
        val source = items[index] as JSONObject
        if (ctx != null) {
            // The casts are unchecked; seenPrefs is non-null here because the only constructor
            // that sets ctx also sets it.
            Card { SourcesCardContent(source, favorites as Set<String>, apps, relay, ctx, seenRevision as MutableState<Int>, seenPrefs!!, changelogFor as MutableState<JSONObject?>) }
        } else {
            ArchivedSourceRow(source)
        }
    }

    @Composable
    private fun ArchivedSourceRow(source: JSONObject) {
        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
            // Taking the spare width pushes the restore button to the row's end.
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
            // The id embeds the source id so each row's button is distinct; getString throws if
            // the source has no id.
            AgentTextButton(
                id = "sources.archived.restore.${source.getString("id")}",
                label = "Restaurer ${source.optString("name")}",
                enabled = !busy!!.value,
                // The click action is only rebuilt when scope, onRefresh, relay or source changes;
                // the state holders are passed as holders, not values.
                onClick = remember(scope, onRefresh, relay, source) {
                    // The !! checks hold because this row is drawn only when ctx is null, and only
                    // the internal constructor produces that, setting all of these holders.
                    RestoreSourceAction(relay, source, archived!!, notice!!, scope!!, onRefresh, busy, error!!)
                },
            ) {
                RestoreLabel()
            }
        }
    }
}
