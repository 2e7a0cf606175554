/*
 * Renders one row of the app list. It looks up the app's saved profile, any pending draft, its job
 * and an installable ready record, and turns them into a French status line, an auto flag and a
 * progress value. These feed ApplicationSummaryCard, with ApplicationSummaryContent as the
 * expanded body. Plain maps and JSON values are fixed when the instance is built, while the
 * Compose state holders are read during composition, so changes to them recompose the row. The
 * callbacks it builds get those same holders and write back into them, which is how a row's
 * actions reach the rest of the screen.
 */
package fr.selnora.atelier

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.io.File
import org.json.JSONObject

/**
 * Holds the screen's shared state for one row. The plain collections and JSON objects reflect the
 * moment of construction, while every MutableState holder is shared with the rest of the screen
 * and read or written live.
 */
class AtelierItemContent(
    private val items: List<Pair<String,String>>,
    private val profilesByPackage: Map<String,JSONObject>,
    private val jobsByPackage: Map<String,JSONObject>,
    private val displayPrefs: JSONObject,
    private val relay: Relay,
    private val activity: MainActivity,
    private val expandedAppDelegate: androidx.compose.runtime.MutableState<String?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val tabDelegate: androidx.compose.runtime.MutableIntState,
    private val syncCache: MainSyncCache,
    private val preferences: PreferencesSync,
    private val installInFlightDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val installQueueDelegate: androidx.compose.runtime.MutableState<List<String>>,
    private val installBatchSizeDelegate: androidx.compose.runtime.MutableIntState,
    private val notificationsOpenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val sourcesSectionDelegate: androidx.compose.runtime.MutableState<Int>,
    private val syncProjection: Map<String,String>,
    private val draftsDelegate: androidx.compose.runtime.MutableState<JSONObject>,
    private val readyRecordsDelegate: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val installableJobs: Set<String>,
    private val selectedAppsDelegate: androidx.compose.runtime.MutableState<List<String>>,
    private val autoOverridesDelegate: androidx.compose.runtime.MutableState<Map<String,Boolean>>,
    private val catalogDelegate: androidx.compose.runtime.MutableState<JSONObject>,
    private val profileErrorDelegate: androidx.compose.runtime.MutableState<String>,
    private val versionChosenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val editingVersionDelegate: androidx.compose.runtime.MutableState<String?>,
    private val editingDelegate: androidx.compose.runtime.MutableState<String>,
    private val syncRunningDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val refreshingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val lastCatalogDelegate: androidx.compose.runtime.MutableLongState,
    private val lastSettingsDelegate: androidx.compose.runtime.MutableLongState,
    private val handledCommandsDelegate: androidx.compose.runtime.MutableState<Set<String>>,
    private val readyFilesDelegate: androidx.compose.runtime.MutableState<List<File>>,
    private val statusDelegate: androidx.compose.runtime.MutableState<String>,
    private val systemInstallPendingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val microGBusyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val microGReleaseDelegate: androidx.compose.runtime.MutableState<MicroGRelease?>,
    private val microGMessageDelegate: androidx.compose.runtime.MutableState<String>,
    private val showMicroGPromptDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val profilesDelegate: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val remoteJobsDelegate: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val remoteBatchesDelegate: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val upcomingDelegate: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val remoteSettingsDelegate: androidx.compose.runtime.MutableState<JSONObject>,
    private val remotePrefsDelegate: androidx.compose.runtime.MutableState<JSONObject>,
    private val lastSyncDelegate: androidx.compose.runtime.MutableLongState,
    private val syncFailureCountDelegate: androidx.compose.runtime.MutableIntState,
    private val busyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val publisherPackages: Set<String>,
    private val upcomingByPackage: Map<String,List<JSONObject>>,
    private val settings: JSONObject,
    private val importPublisher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>,Uri?>,
    private val publisherForDelegate: androidx.compose.runtime.MutableState<String>,
    private val publisherConfirmDelegate: androidx.compose.runtime.MutableState<Pair<String, List<String>>?>,
    private val originalChoicesDelegate: androidx.compose.runtime.MutableState<Pair<String, List<String>>?>,
    private val taskDetailsDelegate: androidx.compose.runtime.MutableState<String?>,
    private val proposalClockDelegate: androidx.compose.runtime.MutableLongState,
    private val proposalWindowStartDelegate: androidx.compose.runtime.MutableState<String>,
    private val proposalWindowEndDelegate: androidx.compose.runtime.MutableState<String>
) {
  // The lazy list calls this once for each position, and index must lie within items or the lookup
  // throws. All values are computed again on every call, since nothing here is remembered between
  // compositions.
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
      // Each pair holds the package name first and the label shown to the user second.
      val (first,second) = items[index]
      val packageName = first
      val label = second
      // The saved profile only. It is also passed on as savedProfile, so the expanded content can
      // tell a draft apart from what is stored.
      val installed = profilesByPackage[packageName]
      // A pending draft takes precedence over the saved profile
      val profile = draftsDelegate.value.optJSONObject(packageName) ?: installed
      // A null job means no job is known for the package, so running is false and no progress or
      // install status is shown.
      val job = jobsByPackage[packageName]
      // Read from the effective profile, so a draft's reason wins over the saved one. The reason
      // counts only when it is non-blank and not the text "null", which optString gives for a JSON
      // null.
      val blocked = profile?.optString("blocked_reason")?.takeIf {
          it.isNotBlank() && it != "null"
      }
      // The order of the branches sets precedence. A block reason beats a draft, a draft beats an
      // unconfigured app, and only a plain profile gets the patch summary. For example, a draft
      // carrying a blocked_reason shows "Compatibilité à vérifier".
      val status = when {
          blocked!=null -> "Compatibilité à vérifier"
          draftsDelegate.value.has(packageName) -> "Brouillon · à ajouter au lot"
          profile==null -> "À configurer"
          else -> {
              // A missing selection array counts as 0. Example: 3 selected entries and a
              // version_pin of "19.2" give "3 patchs · 19.2", while 1 entry with no pin gives "1
              // patch".
              val selectedCount = profile.optJSONArray("selection")?.length() ?: 0
              val pin = profile.optString("version_pin").takeIf {
                  it.isNotBlank() && it != "null"
              }
              "$selectedCount ${if (selectedCount==1) "patch" else "patchs"}" +
                  (pin?.let { " · $it" }.orEmpty())
          }
      }
      // This is the first ready record matched on either source_package or package whose job is
      // installable. When none matches, onOpen is null.
      val ready = readyRecordsDelegate.value.firstOrNull {
          (it.optString("source_package")==packageName || it.optString("package")==packageName) &&
              it.optString("job") in installableJobs
      }
      // Job states for which the card shows progress
      val running = job?.optString("status") in setOf("queued","running","local_ready","ready")
      // A missing fraction defaults to -1.0, and the range check drops it, along with NaN and
      // positive infinity. Example: 0.42 becomes 0.42f, and a missing value becomes null. The
      // result is shown only while running.
      val progress = job?.optJSONObject("telemetry")
          ?.optDouble("fraction",-1.0)
          ?.takeIf { it in 0.0..Double.MAX_VALUE }?.toFloat()
      // While the catalog is empty every card shows busy. The auto flag uses a pending local
      // override before the profile's auto_patch value.
      ApplicationSummaryCard(
          packageName = packageName,
          label = label,
          status = status,
          selected = packageName in selectedAppsDelegate.value,
          favorite = displayPrefs.optJSONObject(packageName)?.optBoolean("favorite")==true,
          expanded = expandedAppDelegate.value == packageName,
          auto = autoOverridesDelegate.value[packageName] ?: (profile?.flag("auto_patch", false) == true),
          busy = catalogDelegate.value.length() == 0,
          blocked = blocked != null,
          relay = relay,
          // Select toggles membership; selecting an app that has no profile yet opens its editor.
          onSelect = { SelectAppToggle(packageName, profile, relay, selectedAppsDelegate, profileErrorDelegate, versionChosenDelegate, editingVersionDelegate, editingDelegate)(packageName !in selectedAppsDelegate.value) },
          onFavorite = FavoriteToggle(packageName, displayPrefs, activity, relay, selectedAppsDelegate),
          // Opens the editor for a configured app too, preloaded with its pinned version.
          onEdit = ResetEditingState(profile, packageName, profileErrorDelegate, versionChosenDelegate, editingVersionDelegate, editingDelegate),
          onExpand = ToggleExpandedApp(packageName, expandedAppDelegate),
          // The override written by the action stays until the server answers; the refresh that
          // follows lets the profile decide again.
          onAuto = SetAutomaticAction(
              packageName, profile, autoOverridesDelegate, relay, syncCache, syncProjection, preferences,
              syncRunningDelegate, refreshingDelegate, catalogDelegate, tabDelegate, lastCatalogDelegate,
              lastSettingsDelegate, activity, scope, handledCommandsDelegate, readyFilesDelegate,
              installInFlightDelegate, installQueueDelegate, statusDelegate, installBatchSizeDelegate,
              systemInstallPendingDelegate, microGBusyDelegate, microGReleaseDelegate, microGMessageDelegate,
              showMicroGPromptDelegate, notificationsOpenDelegate, sourcesSectionDelegate, profilesDelegate,
              remoteJobsDelegate, remoteBatchesDelegate, upcomingDelegate, remoteSettingsDelegate,
              remotePrefsDelegate, lastSyncDelegate, syncFailureCountDelegate, busyDelegate, profileErrorDelegate,
          ),
          onOpen = ready?.let { { MainActivity.installOrRecover(activity, statusDelegate, tabDelegate, it.getString("job"), packageName) } },
          installStatus = job?.optString("status")?.takeIf{ running }?.let(::jobLabel),
          progress = progress.takeIf { running },
          content = {
              Column {
                  // Receives the draft, the selection, the busy state and the publisher holders
                  // directly, so edits made inside the expanded row update the same state this
                  // card reads.
                  ApplicationSummaryContent(
                      activity = activity,
                      pkg = packageName,
                      name = label,
                      profile = profile,
                      savedProfile = installed,
                      settings = settings,
                      displayPrefs = displayPrefs,
                      relay = relay,
                      job = job,
                      upcomingByPackage = upcomingByPackage,
                      publisherPackages = publisherPackages,
                      drafts = draftsDelegate,
                      selectedApps = selectedAppsDelegate,
                      busy = busyDelegate,
                      status = statusDelegate,
                      profileError = profileErrorDelegate,
                      taskDetails = taskDetailsDelegate,
                      originalChoices = originalChoicesDelegate,
                      publisherConfirm = publisherConfirmDelegate,
                      publisherFor = publisherForDelegate,
                      importPublisher = importPublisher,
                      scope = scope,
                      proposalClock = proposalClockDelegate,
                      proposalWindowStart = proposalWindowStartDelegate,
                      proposalWindowEnd = proposalWindowEndDelegate,
                      blocked = blocked,
                  )
              }
          }
      )
  }
}
