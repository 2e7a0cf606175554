/*
 * Callable that stores one fixed version string into the shared selection state.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState

internal class SelectVersionAction(
    private val v: String,
    private val selected: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selected.value = v
    }
}
