/*
 * Loads incidents for an activity and publishes the list to Compose state.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun Context.loadIncidents() = Incidents.all(this)

suspend fun loadIncidents(activity: MainActivity, incidents: MutableState<List<JSONObject>>) {
    // Incidents.all runs on the IO dispatcher, and the state is set only after it returns.
    val loaded = withContext(Dispatchers.IO) { activity.loadIncidents() }
    incidents.value = loaded
}
