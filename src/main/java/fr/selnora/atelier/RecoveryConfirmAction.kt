/*
 * Routes a recovery request for a task id either to a confirmation step or straight to recovery,
 * depending on the flag given with each call.
 */
package fr.selnora.atelier

internal class RecoveryConfirmAction(
    private val recoveryConfirm: androidx.compose.runtime.MutableState<String?>,
    private val recoveryBusy: androidx.compose.runtime.MutableState<Set<String>>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val activity: MainActivity,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val profileError: androidx.compose.runtime.MutableState<String>,
) : (String, Boolean) -> Unit {
    override fun invoke(id: String, confirm: Boolean) {
        // When confirm is true, only the pending confirmation id is set; recovery itself runs on a
        // call with confirm false.
        if (confirm) {
            MainActivity.Atelier.setRecoveryConfirm(recoveryConfirm, id)
        } else {
            MainActivity.Atelier.recoverTask(recoveryBusy, status, activity, scope, busy, profileError, id)
        }
    }
}
