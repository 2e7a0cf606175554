package fr.selnora.atelier

import android.net.Uri
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Draws one row of the applications list for each package and label pair in items. Every delegate
 * is state shared with the rest of the screen, so writes made here show up elsewhere.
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
    private val sourcesSectionDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val syncProjection: Map<String,Any>,
    private val draftsDelegate: androidx.compose.runtime.MutableState<JSONObject>,
    private val readyRecordsDelegate: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val installableJobs: Set<String>,
    private val selectedAppsDelegate: androidx.compose.runtime.MutableState<Set<String>>,
    private val autoOverridesDelegate: androidx.compose.runtime.MutableState<Map<String,Boolean>>,
    private val catalogDelegate: androidx.compose.runtime.MutableState<CatalogWithContributionsResponse?>,
    private val profileErrorDelegate: androidx.compose.runtime.MutableState<String?>,
    private val versionChosenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val editingVersionDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val editingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val syncRunningDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val refreshingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val lastCatalogDelegate: androidx.compose.runtime.MutableLongState,
    private val lastSettingsDelegate: androidx.compose.runtime.MutableLongState,
    private val handledCommandsDelegate: androidx.compose.runtime.MutableState<Set<String>>,
    private val readyFilesDelegate: androidx.compose.runtime.MutableState<List<String>>,
    private val statusDelegate: androidx.compose.runtime.MutableState<String?>,
    private val systemInstallPendingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val microGBusyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val microGReleaseDelegate: androidx.compose.runtime.MutableState<MicroGRelease?>,
    private val microGMessageDelegate: androidx.compose.runtime.MutableState<String?>,
    private val showMicroGPromptDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val profilesDelegate: androidx.compose.runtime.MutableState<Map<String,JSONObject>>,
    private val remoteJobsDelegate: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val remoteBatchesDelegate: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val upcomingDelegate: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val remoteSettingsDelegate: androidx.compose.runtime.MutableState<JSONObject?>,
    private val remotePrefsDelegate: androidx.compose.runtime.MutableState<JSONObject?>,
    private val lastSyncDelegate: androidx.compose.runtime.MutableLongState,
    private val syncFailureCountDelegate: androidx.compose.runtime.MutableIntState,
    private val busyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val publisherPackages: Set<String>,
    private val upcomingByPackage: Map<String,JSONObject>,
    private val settings: JSONObject,
    private val importPublisher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>,Uri?>,
    private val publisherForDelegate: androidx.compose.runtime.MutableState<String?>,
    private val publisherConfirmDelegate: androidx.compose.runtime.MutableState<String?>,
    private val originalChoicesDelegate: androidx.compose.runtime.MutableState<Map<String,String>>,
    private val taskDetailsDelegate: androidx.compose.runtime.MutableState<String?>,
 private val proposalClockDelegate: androidx.compose.runtime.MutableLongState,
 private val proposalWindowStartDelegate: androidx.compose.runtime.MutableState<Long>,
 private val proposalWindowEndDelegate: androidx.compose.runtime.MutableState<Long>
) : kotlin.jvm.functions.Function4<androidx.compose.foundation.lazy.LazyItemScope,Int,androidx.compose.runtime.Composer,Int,kotlin.Unit> {
  override fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope,index: Int,composer: androidx.compose.runtime.Composer,changed: Int) {
    var changed = changed
    sourceInformation(composer,"CN(it)178@8834L22:LazyDsl.kt#428nma")
    val dirty = changed
    // The low bit pairs record whether the caller already knows if an argument changed: 0b0100
    // means changed, 0b0010 unchanged and 00 unknown, so only the unknown case asks the composer.
    if ((changed and 0b0110)==0) changed = changed or if (composer.changed(itemScope)) 0b0100 else 0b0010
    // Same rule for index, four bits higher: 0b00100000 means changed and 0b00010000 unchanged.
    if ((dirty and 0b00110000) == 0) changed = changed or if (composer.changed(index)) 0b00100000 else 0b00010000
    // Skip when neither the scope nor the index changed, unless recomposition is forced
    if (composer.shouldExecute((changed and 0b10010011)!=0b10010010,changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018,changed,-1,"androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // index must lie within items or this throws. first is the package name and second is the
      // label shown.
      val (first,second) = items[index]
      // Every path that opens this group must close it with endReplaceGroup below, or the group
      // structure of the composition breaks.
      composer.startReplaceGroup(1840376515)
      sourceInformation(composer,"C*794@65494L109,795@65625L97,796@65745L132,797@65897L47,797@65957L85,799@66260L6505,792@65156L7609:MainActivity.kt#iqteft")
      val packageName = first
      val label = second
      // The saved profile is kept apart from profile, so the details still receive it while a
      // draft is shown.
      val installed = profilesByPackage[packageName]
      // A pending draft takes precedence over the saved profile
      val profile = draftsDelegate.value.optJSONObject(packageName) ?: installed
      val job = jobsByPackage[packageName]
      // A blank reason or the literal text "null" counts as not blocked.
      val blocked = profile?.optString("blocked_reason")?.takeIf {
          it.isNotBlank() && it != "null"
      }
      // Order matters. A blocked profile shows the compatibility message even when a draft exists,
      // and a draft wins over the not-configured text.
      val status = when {
          blocked!=null -> "Compatibilité à vérifier"
          draftsDelegate.value.has(packageName) -> "Brouillon · à ajouter au lot"
          profile==null -> "À configurer"
          else -> {
              // A missing selection counts as zero. 0 gives "0 patchs", 1 gives "1 patch", and 3
              // with a pin gives "3 patchs · " followed by the pin.
              val selectedCount = profile.optJSONArray("selection")?.length() ?: 0
              val pin = profile.optString("version_pin").takeIf {
                  it.isNotBlank() && it != "null"
              }
              "$selectedCount ${if (selectedCount==1) "patch" else "patchs"}" +
                  (pin?.let { " · $it" }.orEmpty())
          }
      }
      // The first record wins if its source package or package matches and its job is installable.
      // With no match the card gets no open action.
      val ready = readyRecordsDelegate.value.firstOrNull {
          (it.optString("source_package")==packageName || it.optString("package")==packageName) &&
              it.optString("job") in installableJobs
      }
      // Job states for which the card shows progress
      val running = job?.optString("status") in setOf("queued","running","local_ready","ready")
      // A missing fraction defaults to -1.0 and the range check drops it, as it also drops NaN.
      // Values above 1.0 still pass through.
      val progress = job?.optJSONObject("telemetry")
          ?.optDouble("fraction",-1.0)
          ?.takeIf { it in 0.0..Double.MAX_VALUE }?.toFloat()
      // While the catalog is null every card shows busy. The auto flag uses a pending local
      // override before the profile's auto_patch value.
      ApplicationSummaryCard(
          packageName = packageName,
          label = label,
          status = status,
          selected = packageName in selectedAppsDelegate.value,
          favorite = displayPrefs.optJSONObject(packageName)?.optBoolean("favorite")==true,
          expanded = expandedAppDelegate.value == packageName,
          auto = autoOverridesDelegate.value[packageName] ?: profile?.flag("auto_patch", false) == true,
          busy = catalogDelegate.value == null,
          blocked = blocked != null,
          relay = relay,
          onSelect = {
              selectedAppsDelegate.value =
                  if (packageName in selectedAppsDelegate.value) {
                      // Select toggles membership. The set is replaced rather than mutated, so the
                      // state write is observed.
                      selectedAppsDelegate.value - packageName
                  } else selectedAppsDelegate.value + packageName
          },
          onFavorite = {
              val current = displayPrefs.optJSONObject(packageName)?.optBoolean("favorite")==true
              (displayPrefs.optJSONObject(packageName) ?: JSONObject().also { displayPrefs.put(packageName, it) })
                  .put("favorite", !current)
          },
          onEdit = {
              profileErrorDelegate.value = null
              versionChosenDelegate.value = profile != null && profile.optString("version_pin").isNotEmpty()
              if (profile == null) editingVersionDelegate.value = true
              if (profile == null) editingDelegate.value = true
          },
          onExpand = {
              expandedAppDelegate.value = if (expandedAppDelegate.value==packageName) null else packageName
          },
          onAuto = {
              val enabled = !(autoOverridesDelegate.value[packageName] ?: (profile?.flag("auto_patch", false) == true))
              autoOverridesDelegate.value = autoOverridesDelegate.value + (packageName to enabled)
              scope.launch {
                  // The override written just above stays until the server answers. On success it
                  // is removed so the profile decides again. On failure it stays and only the
                  // error text is set.
                  syncCache.updateAutomation(
                      relay = relay,
                      packageName = packageName,
                      enabled = enabled,
                      patches = profile?.optJSONArray("selection") ?: JSONArray(),
                      overrides = profile ?: JSONObject(),
                      sync = syncProjection
                  ).fold({ catalog ->
                      autoOverridesDelegate.value = autoOverridesDelegate.value - packageName
                      // The returned catalog replaces the current one, which also clears the busy
                      // state on every card.
                      catalogDelegate.value = catalog
                      statusDelegate.value = if (enabled) "$packageName sera mis à jour automatiquement." else "$packageName ne sera plus mis à jour automatiquement."
                      // Events are polled from 0 once the change has succeeded. A failure while
                      // applying them keeps the change and only shows in the status text.
                      scope.launch { syncCache.pollEvents(relay, syncProjection, 0).onSuccess { events -> runCatching { atelierApplyEvents(activity, events, tabDelegate, lastCatalogDelegate, lastSettingsDelegate, handledCommandsDelegate, pendingUrisDelegate = readyFilesDelegate, statusDelegate = statusDelegate, installInFlightDelegate = installInFlightDelegate, installQueueDelegate = installQueueDelegate, installBatchSizeDelegate = installBatchSizeDelegate, systemInstallPendingDelegate = systemInstallPendingDelegate, microGBusyDelegate = microGBusyDelegate, microGReleaseDelegate = microGReleaseDelegate, microGMessageDelegate = microGMessageDelegate, showMicroGPromptDelegate = showMicroGPromptDelegate, notificationsOpenDelegate = notificationsOpenDelegate, sourcesSectionDelegate = sourcesSectionDelegate) }.onFailure { statusDelegate.value = "Action appliquée, notification impossible · ${it.message ?: it::class.java.simpleName}" } } }
                  }, { error -> profileErrorDelegate.value = "Action impossible · ${error.message ?: error::class.java.simpleName}" })
              }
          },
          onOpen = ready?.let{{ atelierInstallReadyRecord(
              jsonObject = it,
              packageName = packageName,
              activity = activity,
              statusDelegate = statusDelegate,
              tabDelegate = tabDelegate
          ) } },
          installStatus = job?.optString("status")?.takeIf{ running }?.let(::jobLabel),
          progress = progress.takeIf { running },
          content = {
              AtelierAppDetails(
                  profile = profile,
                  installed = installed,
                  job = job,
                  blocked = blocked,
                  packageName = packageName,
                  relay = relay,
                  displayName = label,
                  publisherPackages = publisherPackages,
                  upcomingByPackage = upcomingByPackage,
                  displayPrefs = displayPrefs,
                  settings = settings,
                  patchDecisionsDelegate = originalChoicesDelegate,
                  patchTaskDetailsDelegate = taskDetailsDelegate,
                  nowSecondsDelegate = proposalClockDelegate,
                  importPublisher = importPublisher,
                  publisherForDelegate = publisherForDelegate,
                  publisherConfirmDelegate = publisherConfirmDelegate,
                  draftsDelegate = draftsDelegate,
                  busyDelegate = busyDelegate,
                  statusDelegate = statusDelegate,
                  activity = activity,
                  scope = scope,
                  overridesDelegate = selectedAppsDelegate,
                  errorDelegate = profileErrorDelegate,
                  startDelegate = proposalWindowStartDelegate,
                  endDelegate = proposalWindowEndDelegate
              )
          }
      )
      // Closes the group opened above. Leaving it out on any branch would unbalance the composer.
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Neither input changed, so the row keeps what it drew last time.
      composer.skipToGroupEnd()
    }
  }
}
