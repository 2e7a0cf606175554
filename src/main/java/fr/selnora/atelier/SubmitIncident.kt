/*
 * Passes the incident and the comment's text at call time to Incidents.submit, returning its JSON.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun submitIncident(
    ctx: Context,
    incident: JSONObject,
    comment: MutableState<String>,
): JSONObject = Incidents.submit(ctx, incident, comment.value)
