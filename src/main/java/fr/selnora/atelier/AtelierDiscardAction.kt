/*
 * Click callback that stores record in discardReady, leaving whatever observes that state to act on the
 * selected job.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AtelierDiscardAction(
    private val record: JSONObject,
    private val discardReady: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        discardReady.value = record
    }
}
