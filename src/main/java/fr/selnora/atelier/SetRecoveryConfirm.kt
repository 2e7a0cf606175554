/*
 * Callback that passes its captured id and recoveryConfirm state to
 * MainActivity.setRecoveryConfirm when invoked.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState

internal class SetRecoveryConfirm(private val id: String, private val recoveryConfirm: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        MainActivity.setRecoveryConfirm(recoveryConfirm, id)
    }
}
