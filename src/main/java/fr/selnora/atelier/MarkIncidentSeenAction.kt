/*
 * Click handler that replaces the incident state with whatever Incidents.markSeen returns for the
 * given item.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class MarkIncidentSeenAction(private val activity: MainActivity, private val item: JSONObject, private val incident: MutableState<JSONObject?>): () -> Unit {
    override fun invoke() { incident.value = Incidents.markSeen(activity, item) }
}
