package fr.selnora.atelier

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Updates the proposal clock to the current time once a minute while the scope is active.
internal suspend fun CoroutineScope.proposalClockLoop(proposalClock: MutableLongState) {
    while (isActive) {
        proposalClock.longValue = System.currentTimeMillis()
        // The first update is immediate; cancelling the scope also interrupts delay, so the loop
        // stops without waiting a minute.
        delay(60_000)
    }
}
