/*
 * Submits the user's selected applications to the server as one batch, then updates local state so
 * the interface shows it. The request is stored in the vault before the network call and reused on
 * a retry while its items match. After success it removes the submitted drafts and selection and
 * stores them, clears the stored request, schedules preparation and puts a provisional batch first
 * in remoteBatches. It ends with a forced refresh that receives the shared state holders it needs.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun submitApplications(
    activity: MainActivity,
    relay: Relay,
    status: MutableState<String>,
    selectedApps: MutableState<List<String>>,
    drafts: MutableState<JSONObject>,
    tab: MutableIntState,
    activitySection: MutableIntState,
    remoteBatches: MutableState<List<JSONObject>>,
    syncCache: MainSyncCache,
    syncProjection: Map<String, String>,
    preferences: PreferencesSync,
    syncRunning: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    catalog: MutableState<JSONObject>,
    lastCatalog: MutableLongState,
    lastSettings: MutableLongState,
    scope: CoroutineScope,
    handledCommands: MutableState<Set<String>>,
    readyFiles: MutableState<List<File>>,
    installInFlight: MutableState<Boolean>,
    installQueue: MutableState<List<String>>,
    installBatchSize: MutableIntState,
    systemInstallPending: MutableState<Boolean>,
    microGBusy: MutableState<Boolean>,
    microGRelease: MutableState<MicroGRelease?>,
    microGMessage: MutableState<String>,
    showMicroGPrompt: MutableState<Boolean>,
    notificationsOpen: MutableState<Boolean>,
    sourcesSection: MutableState<Int>,
    profiles: MutableState<List<JSONObject>>,
    remoteJobs: MutableState<List<JSONObject>>,
    upcoming: MutableState<List<JSONObject>>,
    remoteSettings: MutableState<JSONObject>,
    remotePrefs: MutableState<JSONObject>,
    lastSync: MutableLongState,
    syncFailureCount: MutableIntState
) {
    status.value = "Ajout du lot en cours… vos choix sont conservés."
    val apps = selectedApps.value.toList()
    // Items keep the order of the user's selection.
    val items = JSONArray(apps.map { packageName ->
        JSONObject().put("package", packageName).apply {
            // A package gets a "profile" only when the drafts hold an object under its name; the
            // others are sent with the package alone.
            drafts.value.optJSONObject(packageName)?.let { put("profile", it) }
        }
    })
    // Reuse the pending request when its items are unchanged, so a retry keeps the same request id.
    val pending = runCatching { JSONObject(relay.vault.get("support_pending_request")) }.getOrNull()
    // Items are compared as JSON strings, so the same packages in another order, or a changed
    // profile, count as different and get a new request id.
    val pendingItems = pending?.optJSONArray("items")?.toString()
    // The chained puts bind only to the else branch, so a reused request keeps its old id and
    // items untouched.
    val request = if (pending != null && pendingItems == items.toString()) pending else JSONObject()
        .put("request_id", UUID.randomUUID().toString().replace("-", ""))
        .put("items", items)
    // Saved before the network call, so if the request throws, the request survives for a retry
    // while drafts and selection stay untouched.
    relay.vault.set("support_pending_request", request.toString())
    // If the result lacks "id", getString throws here, leaving the stored request, drafts and
    // selection unchanged, as for a failed call.
    val submit = SubmitApplicationsResult(relay, request)()
    // Copying through a string builds a new object instead of mutating the current one, so the
    // state receives a distinct value.
    drafts.value = JSONObject(drafts.value.toString()).apply { apps.forEach { remove(it) } }
    relay.vault.set("application_drafts", drafts.value.toString())
    // Only the packages submitted here are removed; anything selected while the call was suspended
    // stays selected.
    selectedApps.value = selectedApps.value.filterNot(apps::contains)
    relay.vault.set("selected_applications", JSONArray(selectedApps.value).toString())
    // Cleared only after the server accepted the batch, so a failure above always leaves a request
    // to retry.
    relay.vault.set("support_pending_request", "")
    // Schedule preparation of the batch accepted by the server.
    PrepareWorker.batch(activity, submit.getString("id"))
    tab.intValue = 1
    activitySection.intValue = 0
    status.value = "Applications ajoutées · préparation dans l’ordre de votre sélection."
    // Show the new batch right away, without waiting for the next refresh.
    val immediateBatch = JSONObject()
        .put("id", submit.getString("id"))
        .put("status", "active")
        .put("created", System.currentTimeMillis() / 1000)
        .put("items", JSONArray(apps.mapIndexed { index, packageName ->
            JSONObject().put("position", index).put("package", packageName)
                .put("status", "pending").put("detail", "Demande reçue · en attente du serveur")
                .put("tasks", JSONArray())
        }))
    // The new batch goes first and any entry already holding the same id is dropped, so the list
    // never shows it twice.
    remoteBatches.value = listOf(immediateBatch) + remoteBatches.value.filterNot { it.optString("id") == submit.getString("id") }
    // Runs with force = true after the provisional batch is already visible.
    refresh(syncCache, syncProjection, preferences,syncRunning,refreshing,catalog,tab,lastCatalog,lastSettings,
        activity,relay,scope,handledCommands,readyFiles,installInFlight,installQueue,status,installBatchSize,
        systemInstallPending,microGBusy,microGRelease,microGMessage,showMicroGPrompt,notificationsOpen,sourcesSection,
        profiles,remoteJobs,remoteBatches,upcoming,remoteSettings,remotePrefs,lastSync,syncFailureCount, force = true)
}
