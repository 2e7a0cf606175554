/*
 * Appends the tab being left to a bounded history each time the current tab has changed.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Keeps the last 12 tabs left behind, in visiting order.
internal fun MainActivity.recordTabHistory(
    previousTab: MutableIntState,
    tab: MutableIntState,
    tabHistory: MutableState<List<Int>>
) {
    // Equal values mean no switch, so repeated calls add nothing.
    if (previousTab.intValue != tab.intValue) {
        // With 12 entries already stored, appending a 13th drops the oldest.
        tabHistory.value = (tabHistory.value + previousTab.intValue).takeLast(12)
        previousTab.intValue = tab.intValue
    }
}
