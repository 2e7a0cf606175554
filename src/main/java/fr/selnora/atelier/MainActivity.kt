package fr.selnora.atelier

import android.content.Intent
import android.os.Bundle
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import fr.selnora.shared.Journal
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

/**
 * Maps a job status to its French label. An unknown status is shown as the raw value.
 */
fun jobLabel(value: String): String = when (value) {
    "queued" -> "En attente du VPS"
    "running" -> "Préparation en cours"
    "proposed" -> "Mise à jour disponible"
    "ready" -> "Prête à signer"
    "prepared" -> "Mise à jour prête"
    "local_ready" -> "Prête à préparer sur le téléphone"
    "failed" -> "Échec de préparation"
    "cancelled" -> "Annulée"
    else -> value
}

/**
 * The app's single screen. It holds the state that the sections share (what the sync brought, the
 * tab, the install queue, the status line…) and hands it to them; [MainScreen] draws it. Opened
 * from the launcher, the widget (`widget-prepare`/`widget-open`), the bubble and the notifications
 * (`open_activity`, `open_settings`, `configure_clone`, `quick_prepare`) and by configuration links.
 */
class MainActivity : ComponentActivity() {
    val relay by lazy { Relay(this) }
    val preferences by lazy { PreferencesSync(this) }
    val syncCache = MainSyncCache()
    val syncProjection = mutableMapOf<String, String>()

    val syncRunning = mutableStateOf(false)
    val refreshing = mutableStateOf(false)
    val catalog = mutableStateOf(JSONObject())
    val tab = mutableIntStateOf(0)
    val lastCatalog = mutableLongStateOf(0L)
    val lastSettings = mutableLongStateOf(0L)
    val handledCommands = mutableStateOf(emptySet<String>())
    val readyFiles = mutableStateOf(emptyList<File>())
    val installInFlight = mutableStateOf(false)
    val installQueue = mutableStateOf(emptyList<String>())
    val status = mutableStateOf("")
    val installBatchSize = mutableIntStateOf(0)
    val systemInstallPending = mutableStateOf(false)
    val microGBusy = mutableStateOf(false)
    val microGRelease = mutableStateOf<MicroGRelease?>(null)
    val microGMessage = mutableStateOf("")
    val showMicroGPrompt = mutableStateOf(false)
    val notificationsOpen = mutableStateOf(false)
    val sourcesSection = mutableStateOf(0)
    val profiles = mutableStateOf(emptyList<JSONObject>())
    val remoteJobs = mutableStateOf(emptyList<JSONObject>())
    val remoteBatches = mutableStateOf(emptyList<JSONObject>())
    val upcoming = mutableStateOf(emptyList<JSONObject>())
    val remoteSettings = mutableStateOf(JSONObject())
    val remotePrefs = mutableStateOf(JSONObject())
    val lastSync = mutableLongStateOf(0L)
    val syncFailureCount = mutableIntStateOf(0)

    val busy = mutableStateOf(false)
    val profileError = mutableStateOf("")
    val editing = mutableStateOf("")
    val liveLogJob = mutableStateOf<String?>(null)
    val taskDetails = mutableStateOf<String?>(null)
    val recoveryConfirm = mutableStateOf<String?>(null)
    val recoveryBusy = mutableStateOf(emptySet<String>())
    // What an alert's fix hands to the configuration and to the publisher confirmation.
    val versionChosen = mutableStateOf(false)
    val publisherFor = mutableStateOf("")
    val publisherConfirm = mutableStateOf<Pair<String, List<String>>?>(null)
    val previousTab = mutableIntStateOf(0)
    val tabHistory = mutableStateOf(emptyList<Int>())
    val settingsQuery = mutableStateOf("")
    val settingsSection = mutableStateOf<String?>(null)
    val server = mutableStateOf("")
    val code = mutableStateOf("")
    val showConfiguration = mutableStateOf(false)
    val showGuide = mutableStateOf(false)
    val actionLink = mutableStateOf<JSONObject?>(null)
    val paired = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AtelierAgent.init(this)
        // What the last sync stored shows at once; the refresh replaces it.
        lifecycleScope.launch { loadCatalogIfMissing(relay, catalog, profiles) }
        server.value = relay.vault.get("server")
        paired.value = relay.vault.credentials().second.isNotEmpty()
        // A guide left for later after a configuration comes back at each start until confirmed.
        showGuide.value = paired.value && relay.vault.get("guide_done") == "false"
        open(intent)
        setContent { AtelierTheme { MainScreen(this) } }
        // While the screen is shown, it follows the server: every 30 s, later after failures.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    try {
                        refreshAll()
                        if (status.value.startsWith(SYNC_FAILED)) status.value = ""
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        status.value = "$SYNC_FAILED · ${error.message ?: error.javaClass.simpleName}"
                    }
                    delay(30_000L shl syncFailureCount.intValue.coerceAtMost(4))
                }
            }
        }
    }

    /** The main refresh with this screen's state. */
    suspend fun refreshAll(force: Boolean = false) = refresh(
        syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, this, relay,
        lifecycleScope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending,
        microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs,
        remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount, force,
    )

    /** Pairs the phone with the server and the code typed on the association screen, then refreshes. */
    fun associate() = runAtelier(lifecycleScope, busy, status, profileError) {
        associateTelephone(
            relay, this, code, showConfiguration, server, syncCache, syncProjection, preferences, syncRunning, refreshing, catalog,
            tab, lastCatalog, lastSettings, lifecycleScope, handledCommands, readyFiles, installInFlight, installQueue, status,
            installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen,
            sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount,
            showGuide,
        )
        paired.value = relay.vault.credentials().second.isNotEmpty()
    }

    /** Opens the installer for the ready APK of [job]. */
    fun install(job: String) {
        startActivity(Intent(this, InstallActivity::class.java).putExtra("install", job))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(intent)
    }

    override fun onResume() {
        super.onResume()
        AtelierAgent.foreground = true
        AtelierAgent.changed()
        // A new export in the watched folder is offered for review.
        lifecycleScope.launch(Dispatchers.IO) { scanManagedImports() }
    }

    override fun onPause() {
        AtelierAgent.foreground = false
        AtelierAgent.changed()
        super.onPause()
    }

    /** Keeps an imported selection until the catalogs it names are loaded (see refreshChanged). */
    fun saveImportPreview(preview: JSONObject) = acceptManagedImportPreview(this, preview)

    /** Where an intent asks to go. The widget's two actions carry the same extras as the others. */
    private fun open(intent: Intent) {
        // A configuration or action link is kept in the vault, then raised as the screen's dialog.
        ConfigurationCodes.route(this, intent.data)
        lifecycleScope.launch { checkPendingLinks(relay, showConfiguration, actionLink) }
        when {
            intent.getBooleanExtra("quick_prepare", false) -> {
                PrepareWorker.now(this)
                status.value = "Préparation demandée."
                show(1)
            }
            intent.getBooleanExtra("open_activity", false) -> show(1)
            intent.getBooleanExtra("open_settings", false) -> show(3)
            intent.getStringExtra("configure_clone") != null -> { editing.value = intent.getStringExtra("configure_clone").orEmpty(); show(0) }
        }
    }

    /** Shows [target]: 0 Applications, 1 Activité, 2 Sources (and Originaux), 3 Réglages, 4 Installation. */
    fun show(target: Int) {
        notificationsOpen.value = false
        tab.intValue = target
    }

    /** The agent's name of what is shown. */
    fun route(): String = when {
        notificationsOpen.value -> "reports"
        tab.intValue == 1 -> "activity"
        tab.intValue == 2 -> if (sourcesSection.value == 1) "originals" else "sources"
        tab.intValue == 3 -> settingsSection.value?.let { "settings/$it" } ?: "settings"
        tab.intValue == 4 -> "install"
        else -> "applications"
    }

    /** Opens [target] as the user would; false for a route the screen does not offer. */
    fun navigate(target: String): Boolean {
        when (target) {
            "applications" -> show(0)
            "activity" -> show(1)
            "sources", "originals" -> { show(2); sourcesSection.value = if (target == "originals") 1 else 0 }
            "reports" -> notificationsOpen.value = true
            "settings" -> { show(3); settingsSection.value = null }
            "install" -> if (readyFiles.value.isNotEmpty()) show(4) else return false
            else -> {
                val id = target.removePrefix("settings/")
                if (target == id || settingsDestinations.none { it.id == id }) return false
                show(3)
                settingsSection.value = id
            }
        }
        return true
    }

    /** One step back: the reports, then an open setting, then the tabs visited before. */
    fun canGoBack(): Boolean = notificationsOpen.value || (tab.intValue == 3 && settingsSection.value != null) || tabHistory.value.isNotEmpty()

    fun goBack() {
        when {
            notificationsOpen.value -> notificationsOpen.value = false
            tab.intValue == 3 && settingsSection.value != null -> settingsSection.value = null
            tabHistory.value.isNotEmpty() -> {
                val last = tabHistory.value.last()
                tabHistory.value = tabHistory.value.dropLast(1)
                // Set first, so the history recorder does not count this step as a new visit.
                previousTab.intValue = last
                tab.intValue = last
            }
        }
    }

    companion object Atelier {
        private const val SYNC_FAILED = "Synchronisation impossible"

        fun setStatus(status: MutableState<String>, text: String) {
            status.value = text
        }

        /** Runs [block] in [scope] with [busy] set; its failure is shown in [profileError]. */
        fun runAtelier(scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, profileError: MutableState<String>, block: suspend () -> Unit) {
            scope.launch {
                busy.value = true
                profileError.value = ""
                try {
                    block()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    profileError.value = error.message ?: error.javaClass.simpleName
                    status.value = "Action impossible · ${profileError.value}"
                } finally {
                    busy.value = false
                }
            }
        }

        /** Tells the server how its command [id] ended; it lists the command until then. */
        fun ackCommand(scope: CoroutineScope, relay: Relay, id: String, ok: Boolean, message: String) {
            scope.launch(Dispatchers.IO) {
                runCatching { relay.request("/api/commands/$id/ack", "POST", JSONObject().put("ok", ok).put("message", message)) }
                    .onFailure { Journal.record("warning", "command_ack", "$id : ${it.message}") }
            }
        }

        /**
         * Saves the ready APK [id] into the APK folder; without a folder yet, [id] waits in
         * [exportPending] while the user picks one through [exportFolder] (see exportFolderJob).
         */
        fun exportApk(activity: MainActivity, exportPending: MutableState<String>, exportFolder: ManagedActivityResultLauncher<Uri?, Uri?>, status: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, profileError: MutableState<String>, id: String) {
            if (ApkExports.folder(activity).isBlank()) {
                exportPending.value = id
                exportFolder.launch(null)
            } else runAtelier(scope, busy, status, profileError) { exportApkJob(activity, id, status) }
        }

        /** Installs the ready APK [id]; one still on the server is fetched and signed first. */
        fun installOrRecover(activity: MainActivity, status: MutableState<String>, tab: MutableIntState, id: String, pkg: String) {
            val ready = ReadyUpdates.resolveId(activity, id)
            if (ready.isNotEmpty() && ReadyUpdates.canInstall(activity, ready)) activity.install(ready)
            else {
                PrepareWorker.install(activity, id, pkg)
                status.value = "Récupération de l’APK demandée · suivi dans Activité."
                tab.intValue = 1
            }
        }

        /** Resumes the preparation [id] where it stopped. */
        fun recoverTask(recoveryBusy: MutableState<Set<String>>, status: MutableState<String>, activity: MainActivity, scope: CoroutineScope, busy: MutableState<Boolean>, profileError: MutableState<String>, id: String) {
            recoveryBusy.value += id
            runAtelier(scope, busy, status, profileError) { fr.selnora.atelier.recoverTask(activity, id, false, status, recoveryBusy) }
        }

        /**
         * Takes the finished preparation [id] off Activité ("all": every finished one of [jobs]), at
         * once on the screen, then on the server through [OptimisticActions], which also hides their
         * entries in [batches].
         */
        fun dismissActivity(jobs: List<JSONObject>, batches: List<JSONObject>, activity: MainActivity, status: MutableState<String>, id: String) {
            val ids = if (id != "all") listOf(id) else jobs.filter { it.optString("status") in listOf("prepared", "failed", "cancelled") }.map { it.optString("id") }
            if (ids.isEmpty()) return setStatus(status, "Aucune tentative terminée à retirer.")
            val body = JSONObject().put("jobs", JSONArray(ids))
            OptimisticActions.enqueue(activity, "activity:$id", "activity", "/api/activity/hide", body = body, optimistic = body)
            setStatus(status, if (ids.size == 1) "Retiré de l’activité." else "${ids.size} tentatives retirées de l’activité.")
        }

        /** Downloads the published Atelier Patch and opens the installer (a command of the server). */
        suspend fun installAtelierUpdate(activity: MainActivity, status: MutableState<String>) = launchDownloadedPart(activity, "controller", status)

        /**
         * Does the fix [fix] that an alert offers (see AlertClassifier) for [payload] (`package`,
         * `job_id`, `version`): ask for the original, take the installed app's publisher as
         * reference, open the sources, the configuration or Activité, or prepare again.
         */
        fun handleAlertAction(notificationsOpen: MutableState<Boolean>, tab: MutableIntState, sourcesSection: MutableState<Int>, activity: MainActivity, relay: Relay, status: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, profileError: MutableState<String>, versionChosen: MutableState<Boolean>, editing: MutableState<String>, publisherFor: MutableState<String>, publisherConfirm: MutableState<Pair<String, List<String>>?>, recoveryBusy: MutableState<Set<String>>, syncCache: MainSyncCache, syncProjection: Map<String, String>, preferences: PreferencesSync, syncRunning: MutableState<Boolean>, refreshing: MutableState<Boolean>, catalog: MutableState<JSONObject>, lastCatalog: MutableLongState, lastSettings: MutableLongState, handledCommands: MutableState<Set<String>>, readyFiles: MutableState<List<File>>, installInFlight: MutableState<Boolean>, installQueue: MutableState<List<String>>, installBatchSize: MutableIntState, systemInstallPending: MutableState<Boolean>, microGBusy: MutableState<Boolean>, microGRelease: MutableState<MicroGRelease?>, microGMessage: MutableState<String>, showMicroGPrompt: MutableState<Boolean>, profiles: MutableState<List<JSONObject>>, remoteJobs: MutableState<List<JSONObject>>, remoteBatches: MutableState<List<JSONObject>>, upcoming: MutableState<List<JSONObject>>, remoteSettings: MutableState<JSONObject>, remotePrefs: MutableState<JSONObject>, lastSync: MutableLongState, syncFailureCount: MutableIntState, fix: String, payload: JSONObject) {
            val pkg = payload.optString("package")
            val job = payload.optString("job_id")
            when (fix) {
                "originals" -> runAtelier(scope, busy, status, profileError) { fr.selnora.atelier.handleAlertAction(activity, pkg, payload, relay, status) }
                "publisher_installed" -> runAtelier(scope, busy, status, profileError) { publisherConfirm(activity, pkg, publisherConfirm) }
                "sources" -> { activity.show(2); sourcesSection.value = 0 }
                // Straight to the patches of the app, its version being known.
                "configure" -> { versionChosen.value = true; editing.value = pkg; activity.show(0) }
                "activity" -> activity.show(1)
                // A preparation that the alert names is resumed; otherwise the server is asked again.
                "retry" -> if (Regex("[a-f0-9]{32}").matches(job)) recoverTask(recoveryBusy, status, activity, scope, busy, profileError, job)
                else runAtelier(scope, busy, status, profileError) {
                    refreshAlert(syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, activity, relay, scope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount)
                }
            }
        }

        fun setLiveLogJob(liveLogJob: MutableState<String?>, id: String) {
            liveLogJob.value = id
        }

        fun setRecoveryConfirm(recoveryConfirm: MutableState<String?>, id: String) {
            recoveryConfirm.value = id
        }

        fun setTaskDetails(taskDetails: MutableState<String?>, id: String) {
            taskDetails.value = id
        }
    }
}
