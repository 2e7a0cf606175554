package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Content of the sources screen list: header with search, setup cards, status texts,
// the visible sources, the examined sources and the local engine card.
private fun LazyListScope.sourcesItems(
    visibleSources: List<JSONObject>,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
    scope: CoroutineScope,
    onLoad: () -> Unit,
    relay: Relay,
    onFileImport: () -> Unit,
    onImportLandadex: () -> Unit,
    onWatchFolder: () -> Unit,
    onSettings: () -> Unit,
    loading: MutableState<Boolean>,
    statusText: MutableState<String>,
    errorText: MutableState<String>,
    syncStatus: MutableState<JSONObject?>,
    cleanupSelected: MutableState<Set<String>>,
    cleanup: MutableState<JSONObject?>,
    archived: MutableState<List<JSONObject>?>,
    favorites: Set<String>,
    apps: JSONObject,
    context: Context,
    changelogFor: MutableState<JSONObject?>,
    seenPrefs: SharedPreferences,
    seenRevision: MutableState<Int>,
    examined: MutableState<List<JSONObject>>,
    onVerifyEngine: () -> Unit
) {
    item {
        Card {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Vos sources de patchs",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge
                    )
                    AgentIconButton(
                        "sources.search.toggle",
                        if (searchOpen.value) "Fermer la recherche" else "Rechercher dans les sources",
                        {
                            searchOpen.value = !searchOpen.value
                            // Closing the search also clears the query.
                            if (!searchOpen.value) {
                                query.value = ""
                            }
                        }
                    ) {
                        // The icon and its description read the state after the toggle, so they
                        // always describe what the next tap will do.
                        Icon(
                            if (searchOpen.value) Icons.Outlined.Close else Icons.Outlined.Search,
                            if (searchOpen.value) "Fermer la recherche" else "Rechercher dans les sources"
                        )
                    }
                }
                // The search field replaces the intro text rather than sitting beside it, so the
                // header card keeps one body line in either state.
                if (searchOpen.value) {
                    AgentOutlinedTextField(
                        "sources.search.field",
                        "Rechercher une source ou une application",
                        value = query.value,
                        onValueChange = { query.value = it.take(100) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { SearchSourceLabel() },
                        leadingIcon = { SearchIcon() },
                        singleLine = true,
                        placeholder = { Text("Nom, dépôt ou application") }
                    )
                } else {
                    Text("Activez les sources souhaitées, puis choisissez les patchs pour chaque application. La découverte d’une application ne lance aucun patchage.")
                }
            }
        }
    }
    // The setup cards are left out while searching, so the filtered sources sit directly under the
    // header.
    if (!searchOpen.value) {
        item {
            SourcesScreen(relay, onSettings, onLoad, PaddingValues(), onFileImport, onImportLandadex, onWatchFolder, scope)
        }
    }
    if (!searchOpen.value) {
        item {
            Card {
                SourcesSyncContent(scope, onLoad, relay, syncStatus, loading, statusText, errorText)
            }
        }
    }
    if (!searchOpen.value) {
        item {
            Card {
                CleanupColumn(visibleSources, scope, onLoad, relay, loading, cleanupSelected, cleanup, errorText, archived)
            }
        }
    }
    // This item is emitted whether or not search is open, so the progress bar, error and status
    // stay visible during a search. Each line appears only while its state is set or non-empty.
    item {
        if (loading.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (errorText.value.isNotEmpty()) {
            Text(errorText.value, color = MaterialTheme.colorScheme.error)
        }
        if (statusText.value.isNotEmpty()) {
            Text(statusText.value, color = MaterialTheme.colorScheme.primary)
        }
    }
    // The count only shows while searching. 0 gives the no-match message, 1 gives "1 source" and 3
    // gives "3 sources".
    if (searchOpen.value) {
        item {
            Text(
                if (visibleSources.isEmpty()) "Aucune source ne correspond."
                else "${visibleSources.size} source${if (visibleSources.size > 1) "s" else ""}",
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
    // Each source must carry a unique "id". getString throws when the key is absent, and the lazy
    // list rejects duplicate keys, so either case fails the whole screen rather than one row.
    items(visibleSources.size, key = { visibleSources[it].getString("id") }) { index ->
        SourcesItemContent(visibleSources, favorites, apps, relay, context, seenRevision, seenPrefs, changelogFor)(this, index)
    }
    if (!searchOpen.value) {
        item {
            Card {
                Column(
                    Modifier.fillMaxWidth().padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("Sources examinées", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "La revue du code et les essais sont distincts de la compatibilité. Les sources incomplètes ou bloquées restent en quarantaine.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The opt getters never throw. A missing repo or reason renders as an empty
                    // line, and a missing patches_count shows as "0 patchs".
                    examined.value.forEach { source ->
                        Text(source.optString("repo"), style = MaterialTheme.typography.titleSmall)
                        // Any unknown status counts as an incomplete review.
                        val statusLabel = when (source.optString("status")) {
                            "reviewed" -> "Revue complète"
                            "incompatible" -> "Incompatible"
                            "blocked" -> "Bloquée"
                            else -> "Revue incomplète"
                        }
                        Text(
                            "$statusLabel · ${source.optInt("patches_count")} patchs",
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(source.optString("reason"), style = MaterialTheme.typography.bodySmall)
                        // Only a "reviewed" source can be added. Incompatible, blocked and unknown
                        // statuses stay read-only here.
                        if (source.optString("status") == "reviewed") {
                            AgentTextButton(
                                "featureui.textbutton.012",
                                "Ajouter cette source",
                                { sourcesScreenTask(scope, onLoad, loading, errorText) { recommendInBackground(relay, source) } }
                            ) {
                                AddThisSourceLabel()
                            }
                        }
                    }
                }
            }
        }
    }
    if (!searchOpen.value) {
        item {
            Card {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Moteur local isolé", style = MaterialTheme.typography.titleLarge)
                    Text("Le compagnon exécute les patchs sans réseau et sans accès à votre clé de signature. Le VPS reste disponible comme autre mode.")
                    AgentOutlinedButton(
                        "featureui.outlinedbutton.015",
                        "Vérifier le moteur compagnon",
                        onVerifyEngine
                    ) {
                        CheckCompanionEngineLabel()
                    }
                }
            }
        }
    }
}

/**
 * The Sources screen: the list of [sourcesItems], the files it asks for, and its dialogs. What
 * changes the sources ends with a forced refresh, which brings the catalog and its sources again.
 */
@Composable
internal fun SourcesPage(activity: MainActivity) {
    val relay = activity.relay
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val searchOpen = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val statusText = remember { mutableStateOf("") }
    val errorText = remember { mutableStateOf("") }
    val syncStatus = remember { mutableStateOf<JSONObject?>(null) }
    val cleanupSelected = remember { mutableStateOf(emptySet<String>()) }
    val cleanup = remember { mutableStateOf<JSONObject?>(null) }
    val archived = remember { mutableStateOf<List<JSONObject>?>(null) }
    val examined = remember { mutableStateOf(emptyList<JSONObject>()) }
    val changelogFor = remember { mutableStateOf<JSONObject?>(null) }
    val seenRevision = remember { mutableIntStateOf(0) }
    val seenPrefs = remember { context.getSharedPreferences("source-changelogs", Context.MODE_PRIVATE) }
    // An export found in the watched folder waits here for the user's review.
    val importPreview = remember { mutableStateOf(relay.vault.get("export_review").ifBlank { null }?.let(::JSONObject)) }
    val revision by OptimisticActions.revision.collectAsState()
    val shown = activity.catalog.value
    val apps = shown.optJSONObject("apps") ?: JSONObject()
    // A switch shows the user's choice while the server has not confirmed it yet.
    val sources = remember(shown, revision) { OptimisticActions.sources(context, shown.optJSONArray("sources")?.objects().orEmpty()) }
    val prefs = activity.remotePrefs.value
    val favorites = prefs.keys().asSequence().filter { prefs.optJSONObject(it)?.optBoolean("favorite") == true }.toSet()
    val reload: () -> Unit = {
        activity.lifecycleScope.launch {
            runCatching { activity.refreshAfterRunning(); activity.refreshAll(force = true) }
            runCatching { examined.value = sourceAudits(relay) }
        }
    }
    LaunchedEffect(Unit) {
        runCatching { syncStatus.value = syncSources(relay) }
        runCatching { examined.value = sourceAudits(relay) }
    }
    val sourceFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) sourcesScreenTask(scope, {}, loading, errorText) {
            with(activity) { refreshAfterRunning(); importSourceFile(this, uri, relay, syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, lifecycleScope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount) }
        }
    }
    val exportFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) sourcesScreenTask(scope, {}, loading, errorText) { importOptionsPreview(activity, uri, importPreview) }
    }
    // The folder stays readable after a restart; each visit of the app looks for new exports there.
    val exportFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) sourcesScreenTask(scope, {}, loading, errorText) {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            relay.vault.set("export_folder", uri.toString())
            withContext(Dispatchers.IO) { activity.scanManagedImports() }
            importPreview.value = relay.vault.get("export_review").ifBlank { null }?.let(::JSONObject)
        }
    }
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        sourcesItems(
            sources.filter { source -> sourceMatches(source, query.value) { sourcesScreenAppName(apps, it) } },
            searchOpen, query, scope, reload, relay,
            { sourceFile.launch(arrayOf("*/*")) }, { exportFile.launch(arrayOf("application/json", "text/plain")) }, { exportFolder.launch(null) }, { activity.navigate("settings") },
            loading, statusText, errorText, syncStatus, cleanupSelected, cleanup, archived,
            favorites, apps, context, changelogFor, seenPrefs, seenRevision, examined,
        ) { activity.navigate("settings/updates") }
        item { UserBundles(activity, statusText, errorText) }
    }
    SourcesDialogs(scope, reload, relay, loading, cleanupSelected, cleanup, archived, statusText, errorText, changelogFor, context)
    importPreview.value?.let { preview ->
        AlertDialog(
            onDismissRequest = { importPreview.value = null },
            title = { Text("Importer un export Landadex") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A bare selection list (kept under the empty key) holds the official bundle only.
                    if (preview.has("")) Text("Sélection du bundle officiel Landadex")
                    preview.optJSONArray("bundles")?.objects()?.forEach { bundle ->
                        Text("${bundle.optString("bundleName")} · ${bundle.optString("bundleSource")}", style = MaterialTheme.typography.titleSmall)
                        val selections = bundle.optJSONObject("selections") ?: JSONObject()
                        selections.keys().forEach { pkg ->
                            val options = bundle.optJSONObject("options")?.optJSONObject(pkg)?.length() ?: 0
                            Text("${sourcesScreenAppName(apps, pkg)} · ${selections.optJSONArray(pkg)?.length() ?: 0} patchs · $options avec options", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    preview.optJSONArray("sources")?.strings()?.forEach { Text("Source à ajouter : $it", style = MaterialTheme.typography.bodySmall) }
                    if (errorText.value.isNotEmpty()) AgentFeedback("Import", errorText.value)
                }
            },
            confirmButton = {
                AgentButton("sources.import.confirm", "Importer", {
                    sourcesScreenTask(scope, {}, loading, errorText) {
                        with(activity) { refreshAfterRunning(); ImportAndRefreshAction(relay, this, preview, syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, lifecycleScope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount).run() }
                        importPreview.value = null
                    }
                }, enabled = !loading.value)
            },
            dismissButton = { AgentTextButton("sources.import.cancel", "Annuler", { importPreview.value = null }) { CancelLabel() } },
        )
    }
}

/**
 * Waits for the refresh that runs (the screen's own, every 30 s) to end: a second refresh asked
 * meanwhile would return at once, and what was just changed would not show.
 */
private suspend fun MainActivity.refreshAfterRunning() {
    while (syncRunning.value) delay(50)
}

/**
 * The card of one source: its name and address, the applications it patches, its switches, its
 * private GitHub access and its changelog (marked new until seen on this phone).
 */
@Composable
internal fun SourcesCardContent(
    source: JSONObject,
    favorites: Set<String>,
    apps: JSONObject,
    relay: Relay,
    ctx: Context,
    seenRevision: MutableState<Int>,
    seenPrefs: SharedPreferences,
    changelogFor: MutableState<JSONObject?>,
) {
    val id = source.getString("id")
    val body = source.optJSONObject("body")
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(source.optString("name"), style = MaterialTheme.typography.titleMedium)
                Text(source.optString("locator"), style = MaterialTheme.typography.bodySmall)
            }
            AgentSwitch("source.$id.enabled", "Activer la source ${source.optString("name")}", source.optInt("enabled") == 1, SourceEnabledToggle(ctx, source), Modifier.semantics(properties = SourceEnabledSemantics(source)))
        }
        val packages = sourceIconPackages(sourcePackages(source), favorites)
        if (packages.isNotEmpty()) Row(Modifier.semantics(properties = AppsContentDescription(packages, sourcePackages(source), apps)), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            packages.forEach { AppIcon(it, relay, 28.dp) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Versions préliminaires", Modifier.weight(1f))
            AgentSwitch("source.$id.prerelease", "Versions préliminaires de ${source.optString("name")}", source.optInt("prerelease") == 1, SourcePrereleaseToggle(ctx, source))
        }
        MutationFeedback("source:$id")
        SourceCredentialSettings(source, relay)
        if (!body?.optString("changelog").isNullOrBlank()) {
            // Read again when a changelog is acknowledged, so the badge goes.
            val seen = remember(seenRevision.value) { seenPrefs.getString(id, null) }
            AgentTextButton("source.$id.changelog", "Changelog", AcknowledgeChangelog(source, seenPrefs, body, changelogFor, seenRevision)) {
                ChangelogContent()
                if (sourceIsNew(source, seen)) NewBadgeLabel()
            }
        }
    }
}
