/*
 * Draws the home list of catalog apps and the dialogs hanging off it, plus the dialog that
 * confirms a publisher certificate reference. Data comes from the activity's shared states
 * (catalog, remotePrefs, profiles, jobs) and from vault keys read once when the screen enters
 * composition. The visible list is rebuilt on every recomposition, and each row is drawn by the
 * object AtelierItemContent returns. Actions that reach the server run through
 * MainActivity.runAtelier with the shared busy, status and profileError states. App configuration
 * is two dialogs in a fixed order, driven by activity.editing and versionChosen.
 */
package fr.selnora.atelier

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val Labels = MainActivityLabels

/**
 * The Applications screen (home): the catalog's apps to search, filter, select for the next batch,
 * mark as favourites, hide and show again, configure (version, then patches) and follow. The
 * drafts and the selection are kept for the next start until the batch is added. Until the phone
 * is paired it leads to the association screen.
 */
@Composable
internal fun ApplicationsScreen(activity: MainActivity) {
    // Until pairing only the association card shows; the early return skips every remember below,
    // so this screen's state is first created once paired is true.
    if (!activity.paired.value) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Associez ce téléphone à votre serveur pour retrouver vos applications.")
                AgentButton("applications.associate", "Association privée", { activity.navigate("settings/association") })
            }
        }
        return
    }
    val relay = activity.relay
    val vault = relay.vault
    val scope = rememberCoroutineScope()
    // Read once when the screen enters composition; text that isn't a JSON object yields an empty
    // draft map instead of an exception.
    val drafts = remember { mutableStateOf(runCatching { JSONObject(vault.get("application_drafts", "{}")) }.getOrDefault(JSONObject())) }
    // Same fallback here: a stored value that doesn't parse as an array gives an empty selection.
    val selectedApps = remember { mutableStateOf(runCatching { JSONArray(vault.get("selected_applications", "[]")).strings() }.getOrDefault(emptyList())) }
    // Local copy of the reference set; PublisherConfirmDialog extends it through its callback, so
    // rows update without rereading the vault.
    val publisherPackages = remember { mutableStateOf(publisherReferences(vault)) }
    val expandedApp = remember { mutableStateOf<String?>(null) }
    val autoOverrides = remember { mutableStateOf(emptyMap<String, Boolean>()) }
    val versionChosen = activity.versionChosen
    val editingVersion = remember { mutableStateOf<String?>(null) }
    val chosenChannel = remember { mutableStateOf("stable") }
    val chosenExperimental = remember { mutableStateOf(false) }
    val originalChoices = remember { mutableStateOf<Pair<String, List<String>>?>(null) }
    val publisherFor = activity.publisherFor
    val publisherConfirm = activity.publisherConfirm
    val proposalClock = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Hour strings with the defaults handed to vault.get; both reach the rows only through
    // AtelierItemContent.
    val proposalStart = remember { mutableStateOf(vault.get("proposal_start", "08:00")) }
    val proposalEnd = remember { mutableStateOf(vault.get("proposal_end", "22:00")) }
    // Only submitApplications receives this section index; nothing on this screen reads it.
    val activitySection = remember { mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val filter = remember { mutableStateOf("all") }
    val hiddenOpen = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The display preferences of the last sync show until the next one.
        if (activity.remotePrefs.value.length() == 0) runCatching { activity.remotePrefs.value = JSONObject(vault.get("app_preferences", "{}")) }
        // The preferences load comes first: proposalClockLoop runs in this same coroutine, so
        // anything placed after it would wait until it returns.
        proposalClockLoop(proposalClock)
    }
    // A null uri, as when the picker is dismissed, does nothing; the package is publisherFor.value
    // as it stands when the result arrives, so it must be set before the picker is launched.
    val importPublisher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) MainActivity.runAtelier(scope, activity.busy, activity.status, activity.profileError) {
            importPublisher(publisherFor.value, activity, uri, publisherConfirm)
        }
    }
    // Keyed on readyFiles.value, so the records reload whenever that value changes; until the
    // first load finishes both parts are empty. The second part holds the job ids that
    // ReadyUpdates.canInstall accepts.
    val ready by produceState(emptyList<JSONObject>() to emptySet<String>(), activity.readyFiles.value) {
        value = withContext(Dispatchers.IO) {
            val records = ReadyUpdates.records(activity)
            records to records.map { it.optString("job") }.filter { ReadyUpdates.canInstall(activity, it) }.toSet()
        }
    }
    // Holder handed to the rows, reset to the fresh list whenever produceState yields a new
    // records list, since ready.first is its key.
    val readyRecords = remember(ready.first) { mutableStateOf(ready.first) }

    val catalog = activity.catalog.value
    val apps = catalog.optJSONObject("apps") ?: JSONObject()
    val prefs = activity.remotePrefs.value
    // Package and display name for each catalog key; a catalog without an "apps" object gives an
    // empty list.
    val all = apps.keys().asSequence().map { it to appName(apps, it) }.sortedWith(LowercaseSecondComparator<String>()).toList()
    // An app counts as hidden only when its preference object exists and holds hidden true.
    val hidden = all.filter { prefs.optJSONObject(it.first)?.optBoolean("hidden") == true }
    // Hidden apps never show, whatever the filter. The query is trimmed and matched
    // case-insensitively against name or package, so " car " finds a name "Carte"; a blank query
    // passes every app. Any filter id other than favorites or selected shows everything.
    val shown = all.filter { (pkg, name) ->
        pkg !in hidden.map { it.first } &&
            (query.value.isBlank() || name.contains(query.value.trim(), true) || pkg.contains(query.value.trim(), true)) &&
            when (filter.value) {
                "favorites" -> prefs.optJSONObject(pkg)?.optBoolean("favorite") == true
                "selected" -> pkg in selectedApps.value
                else -> true
            }
    }
    // Profiles and remote jobs are indexed by package; with duplicates associateBy keeps the last
    // one. The result is built from shown and called with indexes into shown, so both must come
    // from the same list the LazyColumn counts.
    val rows = AtelierItemContent(
        shown, activity.profiles.value.associateBy { it.optString("package") }, activity.remoteJobs.value.associateBy { it.optString("package") },
        prefs, relay, activity, expandedApp, scope, activity.tab, activity.syncCache, activity.preferences, activity.installInFlight,
        activity.installQueue, activity.installBatchSize, activity.notificationsOpen, activity.sourcesSection, activity.syncProjection, drafts,
        readyRecords, ready.second, selectedApps, autoOverrides, activity.catalog, activity.profileError, versionChosen, editingVersion,
        activity.editing, activity.syncRunning, activity.refreshing, activity.lastCatalog, activity.lastSettings, activity.handledCommands,
        activity.readyFiles, activity.status, activity.systemInstallPending, activity.microGBusy, activity.microGRelease, activity.microGMessage,
        activity.showMicroGPrompt, activity.profiles, activity.remoteJobs, activity.remoteBatches, activity.upcoming, activity.remoteSettings,
        activity.remotePrefs, activity.lastSync, activity.syncFailureCount, activity.busy, publisherPackages.value,
        activity.upcoming.value.groupBy { it.optString("package") }, activity.remoteSettings.value, importPublisher, publisherFor,
        publisherConfirm, originalChoices, activity.taskDetails, proposalClock, proposalStart, proposalEnd,
    )

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AgentOutlinedTextField(
            "applications.search", "Rechercher une application", value = query.value, onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(), label = Labels.searchApplicationLabel, singleLine = true,
            leadingIcon = Labels.searchIcon,
            trailingIcon = { if (query.value.isNotEmpty()) AgentIconButton("applications.search.clear", "Effacer la recherche", { query.value = "" }, content = Labels.clearSearchIcon) },
        )
        // Three fixed filters; the hidden-apps button appears only while at least one app is
        // hidden.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("all" to "Toutes", "favorites" to "Favorites", "selected" to "Sélectionnées").forEach { (id, label) ->
                AgentFilterChip("applications.filter.$id", label, filter.value == id, { filter.value = id })
            }
            if (hidden.isNotEmpty()) AgentTextButton("applications.hidden", "Gérer les applications masquées", { hiddenOpen.value = true }, content = Labels.manageHiddenApplicationsLabel)
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The key lambda takes the package, the first of each pair; packages come from JSON
            // object keys, so they are unique, as LazyColumn keys must be.
            items(shown.size, AtelierItemKey({ (it as Pair<*, *>).first!! }, shown), AtelierItemContentType({ "application" }, shown)) { index -> rows(this, index) }
        }
        // The count reads selectedApps directly, so it includes selected apps that are hidden or
        // filtered out; the button is disabled while busy.
        if (selectedApps.value.isNotEmpty()) AgentButton("applications.submit", "Ajouter au lot · ${selectedApps.value.size}", {
            MainActivity.runAtelier(scope, activity.busy, activity.status, activity.profileError) {
                submitApplications(
                    activity, relay, activity.status, selectedApps, drafts, activity.tab, activitySection, activity.remoteBatches, activity.syncCache,
                    activity.syncProjection, activity.preferences, activity.syncRunning, activity.refreshing, activity.catalog, activity.lastCatalog,
                    activity.lastSettings, scope, activity.handledCommands, activity.readyFiles, activity.installInFlight, activity.installQueue,
                    activity.installBatchSize, activity.systemInstallPending, activity.microGBusy, activity.microGRelease, activity.microGMessage,
                    activity.showMicroGPrompt, activity.notificationsOpen, activity.sourcesSection, activity.profiles, activity.remoteJobs,
                    activity.upcoming, activity.remoteSettings, activity.remotePrefs, activity.lastSync, activity.syncFailureCount,
                )
            }
        }, Modifier.fillMaxWidth(), enabled = !activity.busy.value)
    }

    // Restoring an app clears its hidden preference through displayPreference; the last lambda
    // closes the dialog.
    if (hiddenOpen.value) HiddenApplicationsDialog(hidden, { pkg ->
        MainActivity.displayPreference(prefs, activity, relay, selectedApps, pkg, "hidden", false)
    }) { hiddenOpen.value = false }

    // Configuring an app: step 1 (version and source), then step 2 (patches), then the check.
    val editing = activity.editing.value
    // Each opening starts at step 1, whichever way the configuration was closed.
    LaunchedEffect(editing) { if (editing.isEmpty()) versionChosen.value = false }
    // key(editing) drops the dialogs' remembered state when another package is opened.
    if (editing.isNotEmpty()) key(editing) {
        // The unsaved draft wins over the server profile; the result may be null.
        val profile = drafts.value.optJSONObject(editing) ?: activity.profiles.value.firstOrNull { it.optString("package") == editing }
        // Clearing editing also retriggers the effect above, which sends the next opening back to
        // step 1.
        val close = { activity.editing.value = ""; activity.profileError.value = "" }
        // Step 1 stores its choices and then sets versionChosen, which recomposes into the patch
        // dialog; the fourth callback value is ignored.
        if (!versionChosen.value) VersionFirstDialog(editing, catalog, profile, relay, close) { version, channel, experimental, _ ->
            editingVersion.value = version
            chosenChannel.value = channel
            chosenExperimental.value = experimental
            versionChosen.value = true
        } else PatchDialog(
            editing, catalog, profile, relay, chosenChannel.value, chosenExperimental.value, editingVersion.value.orEmpty(),
            activity.busy.value, activity.profileError.value, close,
        ) { body ->
            MainActivity.runAtelier(scope, activity.busy, activity.status, activity.profileError) {
                ApplyCompatibilityDraft(body, editing, relay, drafts, selectedApps, activity.editing, activity.status).run()
            }
        }
    }

    // Always composed; it draws only while publisherConfirm holds a value.
    PublisherConfirmDialog(activity) { publisherPackages.value += it }

    // The originals compatible with an app's profile: choosing one pins that version in its draft.
    originalChoices.value?.let { (pkg, versions) ->
        val profile = drafts.value.optJSONObject(pkg) ?: activity.profiles.value.firstOrNull { it.optString("package") == pkg } ?: JSONObject()
        // The profile falls back to an empty object when the package has neither a draft nor a
        // server profile.
        AlertDialog(
            onDismissRequest = { originalChoices.value = null },
            title = Labels.originalVersionTitle,
            text = {
                Column {
                    // With no compatible version only this notice shows, and no profile change is
                    // queued.
                    if (versions.isEmpty()) Text("Aucune version déclarée compatible avec cet Android et ses architectures. Les sélections existantes sont conservées.")
                    versions.forEach { version ->
                        AgentTextButton("original.version.$version", version, {
                            // The dialog closes before the pin is queued under version_pin with
                            // the chosen version string.
                            originalChoices.value = null
                            MainActivity.queueProfile(relay, drafts, selectedApps, activity.status, profile, pkg, "version_pin", version)
                        })
                    }
                }
            },
            confirmButton = { AgentTextButton("original.close", "Fermer", { originalChoices.value = null }, content = Labels.closeOriginalVersionLabel) },
        )
    }
}

/** The packages whose publisher's certificates the server keeps as their reference. */
private fun publisherReferences(vault: Vault): Set<String> =
    runCatching { JSONArray(vault.get("publisher_references", "[]")).strings().toSet() }.getOrDefault(emptySet())

/**
 * The publisher's certificates read from the installed app, confirmed before the server keeps them
 * as the app's reference; a forced sync follows, and the vault keeps the packages that have one.
 */
@Composable
internal fun PublisherConfirmDialog(activity: MainActivity, onConfirmed: (String) -> Unit = {}) {
    // Used only to turn the package into a display name.
    val apps = activity.catalog.value.optJSONObject("apps") ?: JSONObject()
    // Nothing is drawn while publisherConfirm is null.
    activity.publisherConfirm.value?.let { (pkg, certificates) ->
        AlertDialog(
            onDismissRequest = { activity.publisherConfirm.value = null },
            title = Labels.referenceCertificateTitle,
            text = { Text("${appName(apps, pkg)}\n" + certificates.joinToString("\n") { it.chunked(2).joinToString(":").uppercase() }, style = MaterialTheme.typography.bodySmall) },
            confirmButton = {
                AgentTextButton("publisher.confirm", "Confirmer la référence", {
                    // Cleared first so the dialog closes at once while the request runs.
                    activity.publisherConfirm.value = null
                    with(activity) {
                        // lifecycleScope rather than a composition scope, so the work goes on
                        // after this dialog leaves composition and stops only with the activity.
                        MainActivity.runAtelier(lifecycleScope, busy, status, profileError) {
                            // The certificates go to the server, then a forced sync.
                            sendPublisherReferenceAndRefresh(
                                relay, pkg, certificates, syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab,
                                lastCatalog, lastSettings, activity, lifecycleScope, handledCommands, readyFiles, installInFlight,
                                installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage,
                                showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming,
                                remoteSettings, remotePrefs, lastSync, syncFailureCount,
                            )
                            // Reached only if the send above returns without throwing; the set
                            // union keeps a package once even when confirmed twice, and the list
                            // is reread from the vault rather than taken from the caller.
                            relay.vault.set("publisher_references", JSONArray((publisherReferences(relay.vault) + pkg).toList()).toString())
                            // Lets the caller update its in-memory copy of the reference set.
                            onConfirmed(pkg)
                            status.value = "Référence éditeur enregistrée · ${appName(apps, pkg)}"
                        }
                    }
                }, content = Labels.confirmReferenceLabel)
            },
            dismissButton = { AgentTextButton("publisher.cancel", "Annuler", { activity.publisherConfirm.value = null }, content = Labels.cancelReferenceLabel) },
        )
    }
}
