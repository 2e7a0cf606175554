/*
 * Animates a lazy list back to its first item and suspends until it gets there.
 */
package fr.selnora.atelier

import androidx.compose.foundation.lazy.LazyListState

private suspend fun LazyListState.scrollListToTop() {
    animateScrollToItem(0)
}
