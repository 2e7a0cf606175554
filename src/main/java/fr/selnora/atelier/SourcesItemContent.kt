package fr.selnora.atelier

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class SourcesItemContent(
    private val items: List<*>,
    private val favorites: Set<*>,
    private val apps: JSONObject,
    private val relay: Relay,
    private val ctx: Context,
    private val seenRevision: MutableState<*>,
    private val seenPrefs: SharedPreferences,
    private val changelogFor: MutableState<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be a JSONObject, or this cast throws ClassCastException.
        val source = items[index] as JSONObject
        // These generic casts are unchecked because of erasure. Wrong element types fail later,
        // where they are used, not here.
        Card { SourcesCardContent(source, favorites as Set<JSONObject>, apps, relay, ctx, seenRevision as MutableState<String>, seenPrefs, changelogFor as MutableState<JSONObject?>) }
    }
}
