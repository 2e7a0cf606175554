package fr.selnora.atelier

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

/** Lazy-list item content: renders one [OutlinedCard] for the (notification, alert-info) pair
 *  at the given index of [items]. */
class NotificationItemContent(
    private val items: List<Pair<JSONObject, AlertInfo>>,
    private val relay: Relay,
    private val catalog: JSONObject,
    private val ctx: Context,
    private val onPolicyChange: () -> Unit,
    private val onIgnore: (String) -> Unit,
    private val onAction: (Relay, String) -> Unit,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, which the list's item count should match; otherwise this
        // throws IndexOutOfBoundsException.
        val (notification, info) = items[index]
        // optString does not throw when the key is absent, so a notification without a package
        // still renders its card.
        val pkg = notification.optString("package")
        OutlinedCard(Modifier.fillMaxWidth()) {
            NotificationCardContent(pkg, relay, catalog, info, notification, ctx, onPolicyChange, onIgnore, onAction, onOpen)
        }
    }
}
