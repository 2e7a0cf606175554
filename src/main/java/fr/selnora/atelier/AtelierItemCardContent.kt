/*
 * Renders one incident report card of a lazy list: invoke casts the element at the given index to
 * a JSONObject and places IncidentReportContent, with the activity and the shared incident state
 * holder, inside a full-width outlined card.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

class AtelierItemCardContent(
    private val items: List<*>,
    private val activity: MainActivity,
    private val incidentDelegate: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val job = items[index] as JSONObject
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
        ) {
            IncidentReportContent(job, activity, incidentDelegate)
        }
    }
}
