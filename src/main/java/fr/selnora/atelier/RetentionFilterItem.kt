/*
 * Draws one filter chip per retention choice, counted in days, where 0 means "Jamais". A chip is
 * selected when the shared retention state equals its days. A click sets that state, stores the
 * days together with the current hideRead value through Incidents.policy, and then calls
 * onPolicyChange. Both state holders belong to the caller and are only read or written here.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AllInclusive
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class RetentionFilterItem internal constructor(
    private val items: List<Int>,
    private val ctx: android.content.Context,
    private val onPolicyChange: () -> Unit,
    private val retention: androidx.compose.runtime.MutableIntState,
    private val hideRead: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    public fun androidx.compose.foundation.lazy.LazyItemScope.Content(index: Int) {
        val days = items[index]
        // retention and hideRead are not remember keys: they are state holders read at click time,
        // so the stored hideRead value is the one current at the click.
        val retentionAction = remember(days, ctx, onPolicyChange) {
            RetentionChoiceAction(days, ctx, onPolicyChange, retention, hideRead)
        }
        // For days 30 the id is "reports.retention.30" and the description is "30 jours"; for 0
        // they are "reports.retention.0" and "Jamais".
        AgentFilterChip(
            id = "reports.retention.$days",
            contentDescription = if (days == 0) "Jamais" else "$days jours",
            selected = retention.intValue == days,
            onClick = retentionAction,
            leadingIcon = { RetentionChipContent(days) },
        )
    }
}

/** Keeps [days] as the retention, stored with the current hide-after-reading choice, then tells the caller. */
internal class RetentionChoiceAction(
    private val days: Int,
    private val ctx: android.content.Context,
    private val onPolicyChange: () -> Unit,
    private val retention: androidx.compose.runtime.MutableIntState,
    private val hideRead: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Setting the state first moves the selection to this chip before the policy is stored and
        // the caller is told.
        retention.intValue = days
        Incidents.policy(ctx, hideRead.value, days)
        onPolicyChange()
    }
}

/** The chip's icon: "Jamais" keeps every report, a number of days counts down. */
@Composable
internal fun RetentionChipContent(days: Int) {
    // The icon is decorative with no description, because the chip carries its own.
    Icon(if (days == 0) Icons.Outlined.AllInclusive else Icons.Outlined.Timer, null, Modifier.size(18.dp))
}
