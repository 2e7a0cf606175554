package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// setGuideBusy sets Guide busy.
internal fun setGuideBusy(value: MutableState<Boolean>, v: Boolean) { value.value = v }

// setGuideError sets Guide error.
internal fun setGuideError(value: MutableState<String>, v: String) { value.value = v }

// getGuideTick gets Guide tick.
private fun getGuideTick(value: MutableIntState): Int = value.intValue

// setGuideTick sets Guide tick.
private fun setGuideTick(value: MutableIntState, v: Int) { value.intValue = v }

// guideTick creates the vault key off the main thread, then advances the tick.
suspend fun guideTick(busy: MutableState<Boolean>, vault: Vault, tick: MutableIntState, error: MutableState<String>) {
    setGuideBusy(busy, true)
    try {
        withContext(Dispatchers.IO) { guideVaultCreation(vault) }
        // The tick advances only when key creation did not throw. On failure it keeps its value
        // and the error message is set instead.
        setGuideTick(tick, getGuideTick(tick) + 1)
    } catch (e: Exception) {
        setGuideError(error, e.message ?: "Création impossible")
    } finally {
        // Busy is cleared on every path, including failure.
        setGuideBusy(busy, false)
    }
}
