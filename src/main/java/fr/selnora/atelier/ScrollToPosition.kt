/*
 * Animates the list to item positions[position]; for [0, 4, 9] and 1, item 4.
 */
package fr.selnora.atelier

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToPosition(
    activityState: LazyListState,
    positions: List<Int>,
    position: Int
) {
    activityState.animateScrollToItem(positions[position])
}
