package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loadIncidents(activity: MainActivity, incidents: MutableState<List<JSONObject>>) {
    // Incidents.all runs on the IO dispatcher so its blocking work stays off the caller's thread.
    val loaded = withContext(Dispatchers.IO) { Incidents.all(activity) }
    // Runs back in the caller's context once loading has finished.
    atelierSetIncidents(incidents, loaded)
}
