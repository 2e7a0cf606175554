/*
 * Callback that passes its captured id and taskDetails state to MainActivity.setTaskDetails when
 * invoked.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState

internal class SetTaskDetails(private val id: String, private val taskDetails: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        MainActivity.setTaskDetails(taskDetails, id)
    }
}
