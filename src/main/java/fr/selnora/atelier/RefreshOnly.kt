/*
 * Runs the same forced refresh as refreshAndReport with the identical list of state holders, but
 * adds no closing message, so the status text stays as refresh leaves it. The caller's shared
 * states are changed in place by refresh; this wrapper keeps no state of its own and returns only
 * once refresh has finished or thrown.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Parameters are forwarded to refresh by position in declaration order, so adding or reordering
 * one means changing the call below and the matching refreshAndReport list together.
 */
suspend fun refreshOnly(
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
  // force = true is passed here too, so the two entry points differ only in the final status
  // line.
  refresh(syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, activity, relay, scope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount, force = true)
}
