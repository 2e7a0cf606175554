package fr.selnora.atelier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class RetentionFilterItem internal constructor(
    private val items: List<Int>,
    private val ctx: android.content.Context,
    private val onPolicyChange: () -> Unit,
    private val retention: androidx.compose.runtime.MutableIntState,
    private val hideRead: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    public fun androidx.compose.foundation.lazy.LazyItemScope.Content(index: Int) {
        // A value of 0 is labelled "Jamais"; other values show as a number of days.
        val days = items[index]
        // retention and hideRead are not keys, so this action is rebuilt only when days, ctx or
        // onPolicyChange change.
        val retentionAction = remember(days, ctx, onPolicyChange) {
            RetentionChoiceAction(days, ctx, onPolicyChange, retention, hideRead)
        }
        AgentFilterChip(
            id = "reports.retention.$days",
            contentDescription = if (days == 0) "Jamais" else "$days jours",
            selected = retention.intValue == days,
            onClick = retentionAction,
            leadingIcon = { RetentionChipContent(days) },
        )
    }
}
