/*
 * Click callback that writes its captured version into the given selection state when invoked.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState

internal class SelectVersionItemAction(
    private val v: String,
    private val selected: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selected.value = v
    }
}
