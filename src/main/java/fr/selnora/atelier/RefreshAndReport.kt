/*
 * Runs a forced refresh of the shared screen state and, once it returns, reports completion in the
 * status line. Each state holder is passed straight through to refresh, so refresh reads and
 * writes the same objects the caller's UI observes.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Must be called from a coroutine, since it suspends while refresh runs.
 */
suspend fun refreshAndReport(
  syncCache: MainSyncCache,
  syncProjection: Map<String, String>,
  preferences: PreferencesSync,
  syncRunning: MutableState<Boolean>, refreshing: MutableState<Boolean>, catalog: MutableState<JSONObject>, tab: MutableIntState, lastCatalog: MutableLongState, lastSettings: MutableLongState,
  activity: MainActivity, relay: Relay, scope: CoroutineScope,
  handledCommands: MutableState<Set<String>>, readyFiles: MutableState<List<File>>,
  installInFlight: MutableState<Boolean>, installQueue: MutableState<List<String>>,
  status: MutableState<String>, installBatchSize: MutableIntState, systemInstallPending: MutableState<Boolean>,
  microGBusy: MutableState<Boolean>, microGRelease: MutableState<MicroGRelease?>, microGMessage: MutableState<String>,
  showMicroGPrompt: MutableState<Boolean>,
  notificationsOpen: MutableState<Boolean>,
  sourcesSection: MutableState<Int>,
  profiles: MutableState<List<JSONObject>>, remoteJobs: MutableState<List<JSONObject>>, remoteBatches: MutableState<List<JSONObject>>,
  upcoming: MutableState<List<JSONObject>>, remoteSettings: MutableState<JSONObject>, remotePrefs: MutableState<JSONObject>,
  lastSync: MutableLongState, syncFailureCount: MutableIntState
) {
  // Suspends until refresh finishes; if refresh throws, the status assignment below is never
  // reached.
  refresh(syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, activity, relay, scope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount, force = true)
  // Overwrites whatever text refresh itself left in status, since status is one of the holders it
  // was handed.
  status.value = "État actualisé."
}
