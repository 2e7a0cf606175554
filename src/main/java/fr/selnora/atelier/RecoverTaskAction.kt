/*
 * Defers a recovery request to MainActivity.recoverTask, passing the captured id and UI state when
 * the callback runs.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RecoverTaskAction(
    private val id: String?,
    private val recoveryBusy: MutableState<Set<String>>,
    private val status: MutableState<String>,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val profileError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // checkNotNull throws IllegalStateException here, at invoke time rather than construction,
        // if id is null.
        MainActivity.recoverTask(recoveryBusy, status, activity, scope, busy, profileError, checkNotNull(id))
    }
}
