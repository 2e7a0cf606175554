/*
 * Draws the main screen around the route string that MainActivity reports: the route picks the top
 * bar title and the body content, and a bottom bar switches tabs. Almost all state lives on
 * MainActivity (tab, status, busy, dialog flags, settings query and section), so this code reads
 * those holders and writes back to them through callbacks. The configuration, guide and
 * link-action dialogs are drawn inside the body whenever their flags are set. ConfigurationDialog
 * hands configurationImport a callback that closes it and raises showGuide, which leads into the
 * guide. Settings routes go through SettingsNavigator, and SettingsContent maps each destination
 * id to its composable.
 */
package fr.selnora.atelier

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import androidx.compose.ui.Alignment
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.remember
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.material3.AlertDialog
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.unit.dp
import org.json.JSONObject


/** Title of each route of [MainActivity.route]. */
private fun title(route: String): String = when {
    // Cases are tried top to bottom, so exact routes win first; an unknown route, and
    // "applications" itself, fall through to "Applications".
    route == "activity" -> "Activité"
    route == "sources" -> "Sources"
    route == "originals" -> "Originaux"
    route == "reports" -> "Rapports et diagnostics"
    route == "install" -> "Installation"
    // For "settings/signing" this finds the destination whose id is "signing" and uses its title;
    // first throws NoSuchElementException when no id matches, so every settings route must name a
    // known destination.
    route.startsWith("settings/") -> settingsDestinations.first { "settings/${it.id}" == route }.title
    route == "settings" -> "Réglages"
    else -> "Applications"
}

/**
 * TopAppBar is an experimental material3 API, which is why the opt-in is needed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScreen(activity: MainActivity) {
    // Read on each recomposition, so a route change redraws the title, the body and the agent
    // binding.
    val route = activity.route()
    val tab = activity.tab
    // The install tab exists only while at least one ready file is present.
    val installTabVisible = activity.readyFiles.value.isNotEmpty()
    // The agent sees the route shown and goes where the screen goes, back included.
    SideEffect { AtelierAgent.bind(route, activity::navigate) { activity.onBackPressedDispatcher.onBackPressed() } }
    // An original that the user downloaded: its file is picked, then sent for [originalFor].
    val originalFor = remember { mutableStateOf("" to "") }
    // The launcher has to be registered during composition; originalFor is set just before
    // launch(), so the result callback reads the package and version that were chosen. A null uri,
    // as when the picker is cancelled, does nothing.
    val originalFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) MainActivity.runAtelier(activity.lifecycleScope, activity.busy, activity.status, activity.profileError) {
            importOriginal(activity.relay, originalFor.value, uri, activity.status)
        }
    }
    // The effect restarts every time the selected tab index changes, so each switch is recorded
    // once.
    LaunchedEffect(tab.intValue) { activity.recordTabHistory(activity.previousTab, tab, activity.tabHistory) }
    // Runs on first composition and again whenever the install tab appears or disappears.
    LaunchedEffect(installTabVisible) { InstallTabReset(installTabVisible, tab).run() }
    // While canGoBack() is false the handler is disabled, and system back falls to the default
    // handling.
    BackHandler(activity.canGoBack()) { activity.goBack() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title(route)) },
                navigationIcon = {
                    if (activity.canGoBack()) AgentIconButton("main.back", "Retour", activity::goBack, content = MainActivityLabels.backIcon)
                },
                actions = {
                    AgentIconButton("main.reports", "Notifications", { activity.notificationsOpen.value = true }, content = MainActivityLabels.topBarNotificationsIcon)
                    AgentIconButton("main.settings", "Réglages", { activity.navigate("settings") }, content = MainActivityLabels.topBarSettingsIcon)
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // Index 3 is never offered; index 4 is offered only while installTabVisible holds,
                // and the icon's else branch covers it. No item is shown as selected while
                // notifications are open.
                listOf(0 to "Applications", 1 to "Activité", 2 to "Sources", 4 to "Installation").forEach { (index, label) ->
                    if (index != 4 || installTabVisible) NavigationBarItem(
                        selected = tab.intValue == index && !activity.notificationsOpen.value,
                        onClick = { activity.show(index) },
                        icon = { Icon(when (index) { 0 -> Icons.Outlined.Apps; 1 -> Icons.Outlined.History; 2 -> Icons.Outlined.Extension; else -> Icons.Outlined.Download }, null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        if (activity.showConfiguration.value) ConfigurationDialog(activity)
        // Each dialog is driven by its own flag, so more than one can be composed at the same
        // time.
        if (activity.showGuide.value) GuideDialog(activity)
        // A non-null actionLink is what opens the link dialog; close() sets it back to null.
        activity.actionLink.value?.let { ActionLinkDialog(activity, it) }
        // The Scaffold padding keeps content clear of the top and bottom bars, and the 16.dp inset
        // is added after it.
        Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp)) {
            // An empty status takes no space at all.
            if (activity.status.value.isNotEmpty()) Text(activity.status.value, Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.bodySmall)
            // Both routes share one tab row, whose selection is written back to sourcesSection.
            if (route == "sources" || route == "originals") SourcesTabs(activity.sourcesSection.value) { activity.sourcesSection.value = it }
            // weight(1f) gives the box whatever height the status line and tab row leave over.
            Box(Modifier.weight(1f)) {
                // "settings", every "settings/..." route and any other unlisted route reach the
                // else branch and the settings navigator.
                when (route) {
                    "reports" -> NotificationsCenter(activity)
                    "activity" -> ActivityScreen(activity)
                    "sources" -> SourcesPage(activity)
                    "originals" -> OriginalsScreen(activity.relay) { pkg, version -> originalFor.value = pkg to version; originalFile.launch(arrayOf("*/*")) }
                    "install" -> InstallScreen(activity)
                    "applications" -> ApplicationsScreen(activity)
                    else -> SettingsNavigator(activity.settingsQuery.value, { activity.settingsQuery.value = it }, activity.settingsSection.value, { activity.settingsSection.value = it }) { id ->
                        SettingsContent(activity, id)
                    }
                }
            }
        }
    }
}

/** What each settings destination shows. */
@Composable
private fun SettingsContent(activity: MainActivity, id: String) {
    // An unknown id shows AboutSettings; "diagnostics" draws two panels, one below the other.
    when (id) {
        "appearance" -> AppearanceSettings()
        "applications" -> ApplicationsSettings(activity)
        "shortcuts" -> ShortcutsSettings()
        "preparation" -> PreparationSettings(activity)
        "schedule" -> ProposalScheduleSettings(activity.relay.vault)
        "background" -> BackgroundSettings(activity)
        "updates" -> UpdatesSettings(activity)
        "shizuku" -> ShizukuSettings()
        "exports" -> ExportsSettings(activity)
        "signing" -> SigningSettings(activity)
        "import" -> ImportSettings(activity)
        "configuration" -> ConfigurationSettings(activity)
        "association" -> AssociationSettings(activity)
        "diagnostics" -> { DiagnosticsSettings(activity); AgentDiagnosticsSettings() }
        else -> AboutSettings()
    }
}

/** The server's address and the pairing code or link, as the server's owner gave them. */
@Composable
private fun AssociationSettings(activity: MainActivity) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Association privée", style = MaterialTheme.typography.titleLarge)
            // The server address is trimmed on every keystroke, so leading and trailing spaces
            // never reach the state.
            AgentOutlinedTextField("association.server", "Serveur HTTPS", value = activity.server.value, onValueChange = { activity.server.value = it.trim() }, modifier = Modifier.fillMaxWidth(), label = MainActivityLabels.httpsServerLabel, singleLine = true)
            AgentOutlinedTextField("association.code", "Code ou lien d’association", true, activity.code.value, { activity.code.value = it }, Modifier.fillMaxWidth(), !activity.busy.value, MainActivityLabels.pairingCodeLabel, true)
            // Joining needs a non-blank code and no operation already running.
            AgentButton("association.join", "Associer ce téléphone", activity::associate, enabled = !activity.busy.value && activity.code.value.isNotBlank())
            // Pairing errors share profileError with the original import started in MainScreen.
            if (activity.profileError.value.isNotEmpty()) AgentFeedback("Association", activity.profileError.value)
        }
    }
}

/** A configuration link or code: inspected first, then applied; the guide follows. */
@Composable
private fun ConfigurationDialog(activity: MainActivity) {
    // Coroutines started from this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // These holders survive recomposition but start fresh each time the dialog is opened again.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf<JSONObject?>(null) }
    val choices = remember { mutableStateOf(JSONObject()) }
    // Prefilled once from the vault's pending configuration and not read again while the dialog
    // stays open.
    val code = remember { mutableStateOf(activity.relay.vault.get("configuration_pending")) }
    AlertDialog(
        onDismissRequest = { activity.showConfiguration.value = false },
        title = { Text("Configuration de ce téléphone") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Editing the code clears any preview, so a preview fetched for an older code is
                // not applied to the new one.
                AgentOutlinedTextField("configuration.code", "Code ou lien reçu", true, code.value, { code.value = it; preview.value = null }, Modifier.fillMaxWidth(), !busy.value, codeReceivedLabel, true)
                // Per this hint, one import fills the preview and a second import applies it.
                if (preview.value != null) Text("Aperçu reçu : importez de nouveau pour appliquer cette configuration.", style = MaterialTheme.typography.bodySmall)
                if (error.value.isNotEmpty()) AgentFeedback("Configuration", error.value)
            }
        },
        confirmButton = {
            AgentButton("configuration.import", "Importer un lien ou un code", {
                // configurationImport gets all of this dialog's state holders plus a callback that
                // hides this dialog and raises showGuide.
                scope.launch { configurationImport(activity.relay, { activity.showConfiguration.value = false; activity.showGuide.value = true }, busy, error, code, preview, choices) }
            }, enabled = !busy.value, content = importLinkOrCodeLabel)
        },
        dismissButton = { AgentIconButton("configuration.later", "Reprendre plus tard", { activity.showConfiguration.value = false }, content = resumeLaterIcon) },
    )
}

/** After pairing or a configuration: the phone's signing key, then the confirmation. */
@Composable
private fun GuideDialog(activity: MainActivity) {
    // As in ConfigurationDialog, work launched here stops if the guide is closed.
    val scope = rememberCoroutineScope()
    val vault = activity.relay.vault
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // tick is the step: 0 creates a key, 1 confirms. A phone that already has a key starts at step
    // 1 and skips key creation.
    val tick = remember { mutableIntStateOf(if (vault.hasKey()) 1 else 0) }
    // Only the exact stored string "true" counts as on; with nothing stored the default "true"
    // turns it on.
    val automatic = remember { mutableStateOf(vault.get("setup_automatic", "true") == "true") }
    AlertDialog(
        onDismissRequest = { activity.showGuide.value = false },
        title = { Text(if (tick.intValue == 0) "Nouvelle clé de signature" else "Prise en main") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Step 0 explains the key; step 1 shows the automatic-preparation switch, whose
                // value is handed to guideConfirm.
                if (tick.intValue == 0) keyStaysOnPhoneText()
                else Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Préparer automatiquement les mises à jour", Modifier.weight(1f))
                    AgentSwitch("guide.automatic", "Préparer automatiquement les mises à jour", automatic.value, { automatic.value = it })
                }
                // Errors from guideTick and guideConfirm both land here.
                if (error.value.isNotEmpty()) AgentFeedback("Guide", error.value)
            }
        },
        confirmButton = {
            if (tick.intValue == 0) AgentButton("guide.key", "Créer une clé pour ce téléphone", { scope.launch { guideTick(busy, vault, tick, error) } }, enabled = !busy.value, content = createKeyForPhoneLabel)
            else AgentButton("guide.confirm", "Confirmer", { scope.launch { guideConfirm(vault, activity, { activity.showGuide.value = false }, busy, error, activity.relay, automatic) } }, enabled = !busy.value)
        },
        dismissButton = { AgentIconButton("guide.later", "Reprendre plus tard", { activity.showGuide.value = false }, content = resumeLaterIcon) },
    )
}

/** An action opened by a link (Activité, a refresh, a preparation), done once confirmed. */
@Composable
private fun ActionLinkDialog(activity: MainActivity, action: JSONObject) {
    // optString returns an empty string when "package" is absent, which is then treated as no
    // specific package.
    val pkg = action.optString("package")
    // Clears both the stored pending action and the one held in memory, which removes the dialog.
    fun close() { activity.relay.vault.set("action_pending", ""); activity.actionLink.value = null }
    // Dismissing discards the action exactly as Annuler does.
    AlertDialog(
        onDismissRequest = ::close,
        title = MainActivityLabels.linkActionTitle,
        text = {
            Text(when (action.optString("type")) {
                "activity" -> "Ouvrir l’activité"
                "refresh" -> "Vérifier les mises à jour maintenant"
                else -> "Préparer " + pkg.ifEmpty { "les applications configurées" }
            })
        },
        confirmButton = {
            AgentButton("link.confirm", "Confirmer", {
                // A missing or unknown type falls to the prepare branch; an empty package becomes
                // null, meaning the configured applications.
                when (action.optString("type")) {
                    "activity" -> activity.show(1)
                    // The activity's scope: the dialog, and its own scope, close at once.
                    "refresh" -> activity.lifecycleScope.launch {
                        // Any exception from the refresh is caught and dropped, so a failed
                        // refresh ends quietly.
                        runCatching {
                            with(activity) {
                                // Inside with(activity) the bare names resolve to MainActivity's
                                // members, and their order must match refreshAndSetStatus's
                                // parameters.
                                refreshAndSetStatus(
                                    syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, activity, relay,
                                    lifecycleScope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending,
                                    microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs,
                                    remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount,
                                )
                            }
                        }
                    }
                    else -> { PrepareWorker.now(activity, pkg.ifEmpty { null }); activity.show(1) }
                }
                // close() runs for every type as soon as the branch has started, while the refresh
                // keeps running in the activity's scope.
                close()
            }, content = MainActivityLabels.confirmLinkActionLabel)
        },
        dismissButton = { AgentTextButton("link.cancel", "Annuler", ::close, content = MainActivityLabels.cancelLinkActionLabel) },
    )
}
