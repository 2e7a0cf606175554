package fr.selnora.atelier

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import fr.selnora.shared.Journal
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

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
    val previousTab = mutableIntStateOf(0)
    val tabHistory = mutableStateOf(emptyList<Int>())
    val settingsQuery = mutableStateOf("")
    val settingsSection = mutableStateOf<String?>(null)
    val server = mutableStateOf("")
    val code = mutableStateOf("")
    val showConfiguration = mutableStateOf(false)
    val showGuide = mutableStateOf(false)
    val actionLink = mutableStateOf<JSONObject?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AtelierAgent.init(this)
        // What the last sync stored shows at once; the refresh replaces it.
        val (cachedCatalog, cachedProfiles) = loadCachedCatalog(relay)
        catalog.value = cachedCatalog ?: JSONObject()
        profiles.value = cachedProfiles
        server.value = relay.vault.get("server")
        open(intent)
        setContent { AtelierTheme { MainScreen(this) } }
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
    fun saveImportPreview(preview: JSONObject) = showManagedImportPreview(this, preview)

    /** Where an intent asks to go. The widget's two actions carry the same extras as the others. */
    private fun open(intent: Intent) {
        when {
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
