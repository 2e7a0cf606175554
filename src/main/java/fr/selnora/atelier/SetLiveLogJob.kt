/*
 * Callback that passes its captured id and liveLogJob state to MainActivity.setLiveLogJob.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState

internal class SetLiveLogJob(private val id: String, private val liveLogJob: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        MainActivity.setLiveLogJob(liveLogJob, id)
    }
}
