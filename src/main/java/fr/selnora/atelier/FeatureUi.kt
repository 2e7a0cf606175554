/*
 * Draws the app's sources screen and the reusable pieces around it: small label composables, app
 * icons, a job's progress read from its telemetry JSON, and text helpers for durations, summaries,
 * status labels and changelogs. SourcesPage holds the screen's state in remembered MutableStates
 * and hands the same objects to sourcesItems, SourcesSyncContent, CleanupColumn and
 * SourcesDialogs, so a change made in one shows in all of them. Most actions run through
 * sourcesScreenTask, which raises the busy flag, clears the error, runs the suspend block and then
 * calls a refresh callback. SourcesPage's reload callback waits for any running sync to end before
 * it forces a full refresh and reloads the source audits. Each dialog shows while its state holds
 * a value and closes when that state is set back to null.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.UploadFile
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The labels below with a RowScope receiver can only be called inside a Row-scoped lambda, such as
 * the content slot of the Agent button helpers.
 */
@Composable
internal fun RowScope.RetryPreparationLabel() = Text("Relancer cette préparation")

@Composable
internal fun RowScope.HideReportLabel() = Text("Masquer ce rapport")

/**
 * This label has no receiver, so it also works in slots that are not Row-scoped, such as a text
 * field's label.
 */
@Composable
internal fun OptionalCommentLabel() = Text("Commentaire facultatif")

@Composable
internal fun RowScope.DeepDiagnosticLabel() = Text("Diagnostic approfondi")

@Composable
internal fun RowScope.CancelDiagnosticLabel() = Text("Annuler le diagnostic")

@Composable
internal fun RowScope.PlusTardLabel() = Text("Plus tard")

/**
 * Has no content description, because the search field's label and placeholder already name it.
 */
@Composable
internal fun SearchIcon() = Icon(Icons.Outlined.Search, contentDescription = null)

@Composable
internal fun SearchSourceLabel() = Text("Rechercher une source ou une application")

@Composable
internal fun RepoUrlLabel() = Text("Dépôt GitHub / GitLab ou URL JSON")

@Composable
internal fun LinkIcon() = Icon(Icons.Outlined.Link, contentDescription = null)

@Composable
internal fun RowScope.AddSourceLabel() = Text("Ajouter la source")

/**
 * Puts an 18 dp icon and an 8 dp gap before the text. SyncNowContent and CleanContent use the same
 * layout, while ChangelogContent uses a 4 dp gap.
 */
@Composable
internal fun RowScope.AddByFileButtonContent() {
    Icon(Icons.Outlined.UploadFile, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Ajouter par fichier")
}

@Composable
internal fun RowScope.ImportLandadexLabel() = Text("Importer un export Landadex")

@Composable
internal fun RowScope.WatchFolderLabel() = Text("Surveiller un dossier d’exports")

@Composable
internal fun RowScope.SyncNowContent() {
    Icon(Icons.Outlined.Sync, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Synchroniser maintenant")
}

@Composable
internal fun RowScope.CleanContent() {
    Icon(Icons.Outlined.CleaningServices, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Nettoyer")
}

@Composable
internal fun RowScope.ArchivedSourcesLabel() = Text("Sources archivées")

/**
 * The 4 dp horizontal padding keeps the badge text apart from the Changelog label next to it in
 * the same button.
 */
@Composable
internal fun RowScope.NewBadgeLabel() = Text("Nouveau", modifier = Modifier.padding(horizontal = 4.dp))

@Composable
internal fun RowScope.ChangelogContent() {
    Icon(Icons.Outlined.History, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(4.dp)); Text("Changelog")
}

@Composable
internal fun RowScope.AddThisSourceLabel() = Text("Ajouter cette source")

@Composable
internal fun RowScope.CheckCompanionEngineLabel() = Text("Vérifier le moteur compagnon")

@Composable
internal fun RowScope.CloseLabel() = Text("Fermer")

@Composable
internal fun RowScope.OpenPostLabel() = Text("Ouvrir la publication")

@Composable
internal fun CleanSourcesLabel() = Text("Nettoyer les sources")

@Composable
internal fun RowScope.CancelLabel() = Text("Annuler")

@Composable
internal fun ArchivedSourcesTitle() = Text("Sources archivées")

@Composable
internal fun LazyItemScope.NoArchivedSourceItem() = Text("Aucune source archivée.")

@Composable
internal fun RowScope.RestoreLabel() = Text("Restaurer")

@Composable
internal fun RowScope.CloseDialogLabel() = Text("Fermer")

/**
 * Shows the generic Apps icon until the app's real icon has loaded, and keeps showing it when
 * loadAppIcon returns null.
 */
@Composable
internal fun AppIcon(pkg: String, relay: Relay, size: Dp = 44.dp) {
    // Only pkg is a key, so giving another package restarts the load, but giving another relay
    // does not.
    val bitmap by produceState<Bitmap?>(null, pkg) {
        // The icon is read on the IO dispatcher so that decoding it does not block the UI thread.
        value = withContext(Dispatchers.IO) { loadAppIcon(relay, pkg) }
    }
    bitmap?.let {
        Image(bitmap = it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(size))
    } ?: Icon(Icons.Outlined.Apps, null, Modifier.size(size))
}

/**
 * Only "status", "progress", "reason" and the "telemetry" object of the job are read. Each
 * telemetry field is optional, and a line whose field is missing is simply left out.
 */
@Composable
internal fun TaskProgress(job: JSONObject, details: Boolean = false) {
    // An empty object stands in for missing telemetry, so every opt lookup below falls back to its
    // default instead of failing.
    val t = job.optJSONObject("telemetry") ?: JSONObject()
    // The telemetry label wins; the job's own "progress" string is used only when the telemetry
    // has no "label".
    val label = t.optString("label", job.optString("progress"))
    val status = job.optString("status")
    Text(jobLabel(status), style = MaterialTheme.typography.titleMedium)
    if (label.isNotBlank()) Text(label, style = MaterialTheme.typography.bodyMedium)
    // A ready job shows two steps: the server part is done, and the phone still has to download
    // and sign.
    if (status == "ready") {
        Text("VPS · préparation terminée", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        Text("Téléphone · téléchargement puis signature à suivre", style = MaterialTheme.typography.bodySmall)
    } else if (job.optString("status") in listOf("running", "prepared")) {
        // -1 marks a missing fraction, so the test below can tell "no value" apart from a real 0.
        val fraction = t.optDouble("fraction", -1.0)
        if (fraction >= 0) {
            // The clamp keeps the bar inside its range even when the server sends, for example,
            // 1.2 or -0.1.
            LinearProgressIndicator(
                { fraction.toFloat().coerceIn(0f, 1f) },
                Modifier.fillMaxWidth(),
            )
            // The percentage is truncated, so 0.456 becomes "45 %". "estimated" defaults to true,
            // so the suffix shows unless the server sends false, and it is dropped once the
            // fraction reaches 1.
            Text(
                "${(fraction * 100).toInt()} %" + if (t.optBoolean("estimated", true) && fraction < 1) " · progression estimée" else "",
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (job.optString("status") == "running") {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
    // patches_total is named only when it is above zero. For example, done 4 and total 10 reads "4
    // patchs terminés · 10 choisis, …".
    if (t.has("patches_done")) Text(
        t.optInt("patches_done").toString() + " patchs terminés" +
            if (t.optInt("patches_total") > 0) " · " + t.optInt("patches_total") + " choisis, dépendances comprises séparément" else "",
        style = MaterialTheme.typography.bodySmall,
    )
    // optInt gives 0 when the value is not a number, so a present but non-numeric position shows
    // as 0.
    if (t.has("queue_position")) Text("Position dans la file : ${t.optInt("queue_position")}")
    if (t.has("elapsed_seconds")) Text(
        "Temps écoulé : ${duration(t.optLong("elapsed_seconds"))}",
        style = MaterialTheme.typography.bodySmall,
    )
    // The ETA shows only when eta_seconds holds a non-null value. Otherwise a running job says the
    // estimate is still being calibrated, and other statuses show nothing.
    if (!t.isNull("eta_seconds") && t.has("eta_seconds")) Text(
        "Temps restant estimé : ${duration(t.optLong("eta_seconds"))}",
        style = MaterialTheme.typography.bodySmall,
    ) else if (job.optString("status") == "running") Text(
        "Estimation en cours de calibrage",
        style = MaterialTheme.typography.bodySmall,
    )
    // The details view adds machine figures: the memory and CPU strings exactly as sent in
    // "resources", free disk, the last finished patch and the time of the last heartbeat.
    if (details) {
        t.optJSONObject("resources")?.let {
            Text("Mémoire du traitement : ${it.optString("MemUsage")}")
            Text("CPU : ${it.optString("CPUPerc")}")
        }
        if (t.has("free_disk_bytes")) {
            // Converts bytes to binary gigabytes: 5368709120 / 1073741824 = 5.0. The decimal
            // separator then follows the device's default locale.
            val gb = t.optLong("free_disk_bytes") / (1024.0 * 1024 * 1024)
            Text("Disque libre VPS : ${"%.1f".format(gb)} Go")
        }
        // optString turns a JSON null into the text "null", so that literal is excluded too, along
        // with blank values.
        if (!t.isNull("current_patch") && t.optString("current_patch").isNotBlank() && t.optString("current_patch") != "null") {
            Text("Dernier patch terminé : ${t.optString("current_patch")}")
        }
        if (t.has("heartbeat")) {
            // heartbeat is read as epoch seconds and multiplied by 1000 for Date. The time is
            // formatted in the device's default time zone.
            val date = SimpleDateFormat("HH:mm:ss", Locale.FRANCE)
                .format(Date(t.optLong("heartbeat") * 1000))
            Text("Dernière mesure : $date")
        }
    }
    // The failure reason is cut to 300 characters so that a long server trace does not flood the
    // screen.
    if (job.optString("status") == "failed") Text(
        job.optString("reason").take(300),
        color = MaterialTheme.colorScheme.error,
    )
}

/**
 * Never switches to hours: 45 gives "45 s", 125 gives "2 min 5 s", and 3725 gives "62 min 5 s".
 * Any value below 60, including a negative one, comes back unchanged with "s".
 */
internal fun duration(seconds: Long): String {
    if (seconds < 60) return "$seconds s"
    val m = seconds / 60
    val s = seconds % 60
    return "$m min $s s"
}

/** Trimmed string value of [key], or null when absent, JSON null, blank or the literal "null". */
internal fun preparationReportValue(report: JSONObject, key: String): String? =
    report.opt(key)
        ?.takeUnless { it == JSONObject.NULL }
        ?.toString()
        ?.trim()
        ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

/**
 * For example, version "2.1", no patch_version and patch_channel "dev" give "Application 2.1 ·
 * patchs — · Développement". Any channel other than exactly "dev", including a missing one, reads
 * "Stable".
 */
fun preparationRecipeSummary(recipe: JSONObject): String {
    val version = preparationReportValue(recipe, "version")?.let { "Application $it" } ?: "Version non déterminée"
    val patches = preparationReportValue(recipe, "patch_version") ?: "—"
    val channel = if (preparationReportValue(recipe, "patch_channel") == "dev") "Développement" else "Stable"
    return "$version · patchs $patches · $channel"
}

/**
 * Falls back to the key itself when json is null, the entry is missing or its name is blank, so a
 * package with no catalog entry shows its package name.
 */
internal fun sourcesScreenAppName(json: JSONObject?, key: String): String = json?.optJSONObject(key)?.optString("name")?.takeIf { it.isNotBlank() } ?: key

/**
 * Sends the source's current enabled and prerelease flags with one of them replaced, as a PUT on
 * the source. The mutation key "source:<id>" is the one MutationFeedback watches on the source's
 * card.
 */
internal fun sourcesScreenSourcePreference(context: Context, source: JSONObject, key: String, value: Boolean) {
    // The 1/0 integers from the server become booleans. put(key, value) then overwrites the
    // matching flag, so enabled=1, prerelease=0 with key "prerelease" and true gives
    // {"enabled":true,"prerelease":true}.
    val payload = JSONObject()
        .put("enabled", source.optInt("enabled") == 1)
        .put("prerelease", source.optInt("prerelease") == 1)
        .put(key, value)
    // getString throws a JSONException when the source has no "id", before anything is queued.
    OptimisticActions.enqueue(
        context,
        "source:${source.getString("id")}",
        "source",
        "/api/sources/${source.getString("id")}",
        "PUT",
        payload,
        JSONObject().put("source", source.getString("id")),
    )
}

// Runs the block while marking the screen busy; refreshes on success, shows the error message otherwise.
internal fun sourcesScreenTask(
    scope: CoroutineScope,
    onRefresh: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    block: suspend () -> Unit,
) {
    // Runs in the caller's scope, so the work ends when that scope is cancelled.
    scope.launch {
        busy.value = true
        // Clears the last error first, so a message left on screen always belongs to the latest
        // attempt.
        error.value = ""
        try {
            // onRefresh runs only after the block returns normally. A block that throws skips the
            // refresh and leaves its message in error.
            block(); onRefresh()
        } catch(exc:Exception){error.value = exc.message ?: "Source inaccessible"}
        finally {
            // Always clears busy, even on failure, so buttons disabled by busy become usable
            // again.
            busy.value = false
        }
    }
}

/**
 * A missing "added" or "failed" array counts as 0. For example, 3 added and 1 failed give "3
 * sources ajoutées · 1 refusée", and 1 added and 0 failed give "1 source ajoutée".
 */
internal fun sourcesScreenSyncSummary(json: JSONObject): String {
    val added = json.optJSONArray("added")?.length() ?: 0
    val failed = json.optJSONArray("failed")?.length() ?: 0
    return if (added == 0 && failed == 0) "Toutes les sources du serveur sont déjà présentes."
    else "$added source${if (added > 1) "s" else ""} ajoutée${if (added > 1) "s" else ""}${if (failed > 0) " · $failed refusée${if (failed > 1) "s" else ""}" else ""}"
}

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
    // The header card is always the first item. In it, the search toggle switches between the
    // search field and the help text.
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
                        Icon(
                            if (searchOpen.value) Icons.Outlined.Close else Icons.Outlined.Search,
                            if (searchOpen.value) "Fermer la recherche" else "Rechercher dans les sources"
                        )
                    }
                }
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
    // While search is open, the add, sync, cleanup, examined and engine cards are left out. Only
    // the header, the status line, the match count and the matching sources remain.
    if (!searchOpen.value) {
        item {
            // The page's reload is passed as onSubmit, so a source added by URL refreshes the
            // list. The padding is empty because this item already sits inside the page's
            // LazyColumn.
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
    // This item is always present, even when it draws nothing, so the busy bar, error and notice
    // always sit in the same spot above the sources.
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
    // For example, 1 match gives "1 source", 3 give "3 sources", and none gives "Aucune source ne
    // correspond.".
    if (searchOpen.value) {
        item {
            Text(
                if (visibleSources.isEmpty()) "Aucune source ne correspond."
                else "${visibleSources.size} source${if (visibleSources.size > 1) "s" else ""}",
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
    // Items are keyed by source id, so each id must be unique in the list because LazyColumn does
    // not accept duplicate keys. A source without "id" throws here.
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
                    // examined is filled from sourceAudits by SourcesPage, on first display and
                    // after each reload.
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
                        // Only a fully reviewed source can be added from here. The add runs
                        // through sourcesScreenTask with onLoad, so the list refreshes once the
                        // request succeeds.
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
                    // onVerifyEngine comes from SourcesPage, which opens the "settings/updates"
                    // route.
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
    // All actions below talk to the server through this relay, which the activity owns.
    val relay = activity.relay
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember: this state is kept across recompositions, but it starts over each time this
    // page enters the composition.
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
    // Stores, per source id, the changelog version already seen. SourcesCardContent reads it to
    // decide whether to show the "Nouveau" badge.
    val seenPrefs = remember { context.getSharedPreferences("source-changelogs", Context.MODE_PRIVATE) }
    // An export found in the watched folder waits here for the user's review.
    val importPreview = remember { mutableStateOf(relay.vault.get("export_review").ifBlank { null }?.let(::JSONObject)) }
    // Each change of revision from OptimisticActions recomputes the sources below, so a queued
    // change shows before the server answers.
    val revision by OptimisticActions.revision.collectAsState()
    val shown = activity.catalog.value
    val apps = shown.optJSONObject("apps") ?: JSONObject()
    // A switch shows the user's choice while the server has not confirmed it yet.
    val sources = remember(shown, revision) { OptimisticActions.sources(context, shown.optJSONArray("sources")?.objects().orEmpty()) }
    val prefs = activity.remotePrefs.value
    // The favorite set holds the keys of remotePrefs whose entry has "favorite" set to true.
    // SourcesCardContent passes it to sourceIconPackages.
    val favorites = prefs.keys().asSequence().filter { prefs.optJSONObject(it)?.optBoolean("favorite") == true }.toSet()
    // Launched in the activity's lifecycleScope rather than the screen's scope, so a refresh that
    // has started goes on even if this page leaves the composition.
    val reload: () -> Unit = {
        activity.lifecycleScope.launch {
            // This runCatching and the one below are separate, so the audits still reload when the
            // refresh fails. Errors from both are dropped without a message.
            runCatching { activity.refreshAfterRunning(); activity.refreshAll(force = true) }
            runCatching { examined.value = sourceAudits(relay) }
        }
    }
    // Runs once each time the page enters the composition. A failure in either load leaves its
    // state unchanged.
    LaunchedEffect(Unit) {
        runCatching { syncStatus.value = loadSourcesSyncStatus(relay) }
        runCatching { examined.value = sourceAudits(relay) }
    }
    // A null uri means the picker was cancelled, so nothing runs. The empty refresh lambda is
    // passed because the block itself first waits for a running sync, then runs importSourceFile
    // with the activity's states.
    val sourceFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) sourcesScreenTask(scope, {}, loading, errorText) {
            with(activity) { refreshAfterRunning(); importSourceFile(this, uri, relay, syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, lifecycleScope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount) }
        }
    }
    // Opens only JSON or plain text files. importOptionsPreview is given importPreview, and a
    // value put into it opens the review dialog below.
    val exportFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) sourcesScreenTask(scope, {}, loading, errorText) { importOptionsPreview(activity, uri, importPreview) }
    }
    // The folder stays readable after a restart; each visit of the app looks for new exports there.
    val exportFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) sourcesScreenTask(scope, {}, loading, errorText) {
            // Without the persisted read grant, the folder URI would stop being readable after a
            // restart.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            relay.vault.set("export_folder", uri.toString())
            // The scan runs on the IO dispatcher. Its result is then read from the vault's
            // "export_review" entry, the same entry the page reads when it starts.
            withContext(Dispatchers.IO) { activity.scanManagedImports() }
            // When the scan leaves a review in the vault, the review dialog opens at once.
            importPreview.value = relay.vault.get("export_review").ifBlank { null }?.let(::JSONObject)
        }
    }
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Sources are filtered by sourceMatches with the current query, and that check can also
        // use app names from sourcesScreenAppName. The trailing lambda is onVerifyEngine.
        sourcesItems(
            sources.filter { source -> sourceMatches(source, query.value) { sourcesScreenAppName(apps, it) } },
            searchOpen, query, scope, reload, relay,
            { sourceFile.launch(arrayOf("*/*")) }, { exportFile.launch(arrayOf("application/json", "text/plain")) }, { exportFolder.launch(null) }, { activity.navigate("settings") },
            loading, statusText, errorText, syncStatus, cleanupSelected, cleanup, archived,
            favorites, apps, context, changelogFor, seenPrefs, seenRevision, examined,
        ) { activity.navigate("settings/updates") }
        // The user bundles come after the whole sources list and report into the same notice and
        // error lines.
        item { UserBundles(activity, statusText, errorText) }
    }
    // The dialogs are drawn outside the LazyColumn, so they can show whatever part of the list is
    // in view.
    SourcesDialogs(scope, reload, relay, loading, cleanupSelected, cleanup, archived, statusText, errorText, changelogFor, context)
    // The export review dialog shows while importPreview holds a value. Dismissing or cancelling
    // clears it without importing anything.
    importPreview.value?.let { preview ->
        AlertDialog(
            onDismissRequest = { importPreview.value = null },
            title = MainActivityLabels.landadexImportTitle,
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A bare selection list (kept under the empty key) holds the official bundle only.
                    if (preview.has("")) Text("Sélection du bundle officiel Landadex")
                    // Lists each bundle, then one line per package in its selections.
                    preview.optJSONArray("bundles")?.objects()?.forEach { bundle ->
                        Text("${bundle.optString("bundleName")} · ${bundle.optString("bundleSource")}", style = MaterialTheme.typography.titleSmall)
                        val selections = bundle.optJSONObject("selections") ?: JSONObject()
                        // For example, selections {"a":[p1,p2]} and options {"a":{"p1":…}} give
                        // "Name · 2 patchs · 1 avec options".
                        selections.keys().forEach { pkg ->
                            val options = bundle.optJSONObject("options")?.optJSONObject(pkg)?.length() ?: 0
                            Text("${sourcesScreenAppName(apps, pkg)} · ${selections.optJSONArray(pkg)?.length() ?: 0} patchs · $options avec options", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // Lists each entry of the optional "sources" string array as a source to add.
                    preview.optJSONArray("sources")?.strings()?.forEach { Text("Source à ajouter : $it", style = MaterialTheme.typography.bodySmall) }
                    // The error is repeated inside the dialog, because the dialog covers the
                    // screen's own error line.
                    if (errorText.value.isNotEmpty()) AgentFeedback("Import", errorText.value)
                }
            },
            confirmButton = {
                AgentButton("sources.import.confirm", "Importer", {
                    // importPreview is cleared only after the import returns normally, so a failed
                    // import keeps the dialog open with its error. The button is disabled while
                    // loading, which stops a second click from importing twice.
                    sourcesScreenTask(scope, {}, loading, errorText) {
                        // Waits for any running sync to end, then builds ImportAndRefreshAction
                        // from the preview and the activity's states and runs it.
                        with(activity) { refreshAfterRunning(); ImportAndRefreshAction(relay, this, preview, syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings, lifecycleScope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending, microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount).run() }
                        importPreview.value = null
                    }
                }, enabled = !loading.value, content = MainActivityLabels.confirmLandadexImportLabel)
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
    // Checks every 50 ms until syncRunning turns false, and returns at once when no sync is
    // running.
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
    // getString throws when the source has no "id". Every test tag and mutation key below is built
    // from this id.
    val id = source.getString("id")
    val body = source.optJSONObject("body")
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(source.optString("name"), style = MaterialTheme.typography.titleMedium)
                Text(source.optString("locator"), style = MaterialTheme.typography.bodySmall)
            }
            // The switch is on only when "enabled" is exactly 1. SourceEnabledToggle builds its
            // change handler from the context and this source.
            AgentSwitch("source.$id.enabled", "Activer la source ${source.optString("name")}", source.optInt("enabled") == 1, SourceEnabledToggle(ctx, source), Modifier.semantics(properties = SourceEnabledSemantics(source)))
        }
        // sourceIconPackages picks the icons to draw from the source's packages and the favorites.
        // The full package list still goes to the row's semantics through AppsContentDescription.
        val packages = sourceIconPackages(sourcePackages(source), favorites)
        if (packages.isNotEmpty()) Row(Modifier.semantics(properties = AppsContentDescription(packages, sourcePackages(source), apps)), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            packages.forEach { AppIcon(it, relay, 28.dp) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Versions préliminaires", Modifier.weight(1f))
            AgentSwitch("source.$id.prerelease", "Versions préliminaires de ${source.optString("name")}", source.optInt("prerelease") == 1, SourcePrereleaseToggle(ctx, source))
        }
        // Watches the same "source:<id>" key that sourcesScreenSourcePreference queues with.
        MutationFeedback("source:$id")
        SourceCredentialSettings(source, relay)
        // A null body makes isNullOrBlank true, so a source without a body or changelog has no
        // changelog button at all.
        if (!body?.optString("changelog").isNullOrBlank()) {
            // Read again when a changelog is acknowledged, so the badge goes.
            val seen = remember(seenRevision.value) { seenPrefs.getString(id, null) }
            // AcknowledgeChangelog receives both seenPrefs and seenRevision, so acknowledging a
            // changelog can update the stored version and force the badge to be read again.
            AgentTextButton("source.$id.changelog", "Changelog", AcknowledgeChangelog(source, seenPrefs, body, changelogFor, seenRevision)) {
                ChangelogContent()
                // sourceIsNew compares the source's current version with the version stored for
                // its id.
                if (sourceIsNew(source, seen)) NewBadgeLabel()
            }
        }
    }
}

/**
 * Adds a source from a typed URL, or starts the file, export and watched-folder flows that the
 * caller passes in. This composable keeps its own loading and error states, apart from
 * SourcesPage's.
 */
@Composable
internal fun SourcesScreen(
    relay: Relay,
    onSettings: () -> Unit,
    onSubmit: () -> Unit,
    contentPadding: PaddingValues,
    onFileImport: () -> Unit = {},
    onImportLandadex: () -> Unit = {},
    onWatchFolder: () -> Unit = {},
    scope: CoroutineScope,
) {
    // rememberSaveable keeps the typed URL, the busy flag and the error when the activity is
    // recreated.
    val urlState = rememberSaveable { mutableStateOf("") }

    var loading by rememberSaveable { mutableStateOf(false) }
    var submitError by rememberSaveable { mutableStateOf<String?>(null) }

    // Runs block in the scope while tracking the loading and error states.
    fun task(block: suspend () -> Unit) {
        scope.launch {
            loading = true; submitError = null
            try {
                block()
                // onSubmit runs only after the block succeeds. A failure is turned into a readable
                // message by describeRelay.
                onSubmit()
            } catch (e: Exception) { submitError = describeRelay(e) }
            finally { loading = false }
        }
    }

    FeaturePage(
        title = "Atelier de construction",
        subtitle = null,
        onSettings = onSettings,
        contentPadding = contentPadding,
    ) {
        AgentCard("featureui.agentcard.006") {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Ajouter une source", style = MaterialTheme.typography.titleMedium)
                Text("Par URL", style = MaterialTheme.typography.labelLarge)
                AgentOutlinedTextField(
                    value = urlState.value,
                    onValueChange = { urlState.value = it },
                    contentDescription = "Dépôt GitHub / GitLab ou URL JSON",
                    modifier = Modifier.fillMaxWidth(),
                    label = { RepoUrlLabel() },
                    leadingIcon = { LinkIcon() },
                    singleLine = true,
                    trailingIcon = { Icon(Icons.Outlined.Code, contentDescription = null) },
                    id = "featureui.outlinedtextfield.007",
                )
                AgentButton(
                    onClick = {
                        task {
                            // The submission runs on the IO dispatcher, and the text is sent
                            // untrimmed as a URL input.
                            withContext(Dispatchers.IO) { relay.submitSource(details = urlState.value, kind = SourceInputKind.URL) }
                        }
                    },
                    label = "Ajouter la source",
                    enabled = !loading && urlState.value.isNotBlank(),
                    content = { Icon(Icons.Outlined.Add, contentDescription = null); AddSourceLabel() },
                    id = "featureui.button.008",
                )
                Text("Par fichier", style = MaterialTheme.typography.labelLarge)
                Text(
                    "Un bundle .mpp, ou une liste de dépôts en .txt ou .json " +
                        "(une adresse par ligne, ou propriétaire/dépôt).",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only this file button follows the local loading flag. The Landadex and folder
                // buttons below take no enabled argument, and none of the three sees SourcesPage's
                // loading.
                AgentOutlinedButton(
                    onClick = onFileImport,
                    label = "Ajouter par fichier",
                    enabled = !loading,
                    content = { AddByFileButtonContent() },
                    id = "featureui.outlinedbutton.009",
                )
                AgentOutlinedButton(
                    onClick = onImportLandadex,
                    label = "Importer un export Landadex",
                    content = { Icon(Icons.Outlined.FileDownload, contentDescription = null); ImportLandadexLabel() },
                    id = "featureui.outlinedbutton.010",
                )
                AgentTextButton(
                    onClick = onWatchFolder,
                    label = "Surveiller un dossier d’exports",
                    content = { Icon(Icons.Outlined.FolderOpen, contentDescription = null); WatchFolderLabel() },
                    id = "featureui.textbutton.011",
                )
            }
        }

        // Shown below the card and kept until the next task starts, which clears it.
        submitError?.let { AgentFeedback("Import", it) }
    }
}

/** A page of its own: its title with a way to the settings, an optional subtitle, then [content]. */
@Composable
internal fun FeaturePage(
    title: String,
    subtitle: String?,
    onSettings: () -> Unit,
    contentPadding: PaddingValues,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's contentPadding wraps the title row, the subtitle and the content together.
    Column(Modifier.fillMaxWidth().padding(contentPadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            AgentIconButton("featurepage.settings", "Réglages", onSettings) { Icon(Icons.Outlined.Settings, contentDescription = null) }
        }
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        content()
    }
}

/** What the user reads when a call to the server fails: the server's refusal, or that it was not reached. */
internal fun describeRelay(e: Throwable): String = when (e) {
    is RelayHttpException -> e.message.orEmpty()
    is java.net.UnknownHostException, is java.net.ConnectException -> "VPS injoignable. Réessayez quand la connexion sera rétablie."
    else -> e.message ?: "Source inaccessible"
}

// Synchronisation block of the sources screen: a title, the automatic-sync switch, the count of
// sources missing on this phone, and a manual sync button. What the server reports after each
// action is summed up in noticeState.
@Composable
internal fun SourcesSyncContent(scope: CoroutineScope, onReload: () -> Unit, relay: Relay, sourcesStatusState: MutableState<JSONObject?>, syncingState: MutableState<Boolean>, noticeState: MutableState<String>, errorState: MutableState<String>) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Synchronisation avec le serveur", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Ajout automatique")
                Text("Les sources ajoutées sur vos autres téléphones ou par le serveur arrivent ici sans action.", style = MaterialTheme.typography.bodySmall)
            }
            // Counts as off while the status has not loaded or lacks "enabled".
            val enabled = sourcesStatusState.value?.optBoolean("enabled") == true
            // The switch is disabled during a sync and before the first status arrives. The new
            // value goes to setAutomaticSourceSync, which is also given the notice and status
            // states.
            AgentSwitch("sources.sync.auto", "Ajout automatique des sources du serveur", enabled, enabled = !syncingState.value && sourcesStatusState.value != null, onCheckedChange = { value ->
                sourcesScreenTask(scope, onReload, syncingState, errorState) { setAutomaticSourceSync(relay, value, noticeState, sourcesStatusState) }
            })
        }
        // Until the status loads, missing counts as 0, so the text reads that the phone has every
        // source. For example, 1 gives "1 source … absente ici" and 3 give "3 sources … absentes
        // ici".
        val missing = sourcesStatusState.value?.optInt("missing") ?: 0
        Text(if (missing > 0) {
            "$missing source${if (missing > 1) "s" else ""} de vos autres téléphones absente${if (missing > 1) "s" else ""} ici."
        } else {
            "Ce téléphone a toutes les sources du serveur."
        }, style = MaterialTheme.typography.bodySmall)
        // Disabled while any sync task runs, which keeps two syncs from overlapping. syncSources
        // reports into the notice and status states.
        AgentOutlinedButton("sources.sync.now", "Synchroniser maintenant", enabled = !syncingState.value, onClick = {
            sourcesScreenTask(scope, onReload, syncingState, errorState) { syncSources(relay, noticeState, sourcesStatusState) }
        }) {
            SyncNowContent()
        }
    }
}

/**
 * Any status not listed is shown as it stands.
 */
fun upcomingLabel(value: String): String = when (value) {
    "announced" -> "annoncée"
    "awaiting_publisher" -> "certificat éditeur à définir"
    "awaiting_original" -> "original pas encore disponible"
    "preloaded" -> "préchargée"
    else -> value
}

/**
 * Any status not listed is shown as it stands.
 */
fun diagnosticLabel(value: String): String = when (value) {
    "queued" -> "en attente"
    "running" -> "en cours"
    "confirmed" -> "cause confirmée"
    "not_reproduced" -> "échec non reproduit"
    "environment" -> "problème d’environnement"
    "inconclusive" -> "conclusion insuffisante"
    "budget_reached" -> "budget atteint"
    "cancelled" -> "annulé"
    else -> value
}

/**
 * The selected ids are copied to a list before the task starts, so a checkbox changed during the
 * request does not alter what gets archived. The button is enabled only when nothing is busy and
 * at least one source is selected, and its label shows the count.
 */
@Composable private fun ArchiveSelectedButton(scope: CoroutineScope, reload: () -> Unit, relay: Relay, busy: MutableState<Boolean>, selected: MutableState<Set<String>>, notice: MutableState<String>, cleanup: MutableState<JSONObject?>, error: MutableState<String>) {
    AgentTextButton("sources.cleanup.confirm", "Archiver la sélection", {
        val ids = selected.value.toList(); sourcesScreenTask(scope, reload, busy, error) { archiveAndNotify(relay, ids, notice, cleanup) }
    }, enabled = !busy.value && selected.value.isNotEmpty()) { Text("Archiver ${selected.value.size}") }
}

// The cleanup candidates (all checked at first) go into cleanup and selected; the archived sources
// into archived. Each opens its dialog (SourcesDialogs).
@Composable internal fun ColumnScope.CleanupColumn(items: List<JSONObject>, scope: CoroutineScope, reload: () -> Unit, relay: Relay, busy: MutableState<Boolean>, selected: MutableState<Set<String>>, cleanup: MutableState<JSONObject?>, status: MutableState<String>, archived: MutableState<List<JSONObject>?>) = Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Text("Nettoyage", style = MaterialTheme.typography.titleMedium)
    // The count is the size of the list passed in, which SourcesPage has already filtered with the
    // query.
    Text("${items.size} sources affichées. Le nettoyage archive les anciennes versions locales et les sources désactivées ou en erreur qu’aucune application n’utilise. Rien n’est supprimé : une source archivée se restaure.", style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The status parameter receives SourcesPage's errorText, so a failed load shows as an
        // error. loadCleanup fills cleanup and selected, which opens the cleanup dialog.
        AgentFilledTonalButton("sources.cleanup.open", "Nettoyer les sources", { sourcesScreenTask(scope, reload, busy, status) { loadCleanup(relay, cleanup, selected) } }, enabled = !busy.value) { Text("Nettoyer les sources") }
        AgentTextButton("sources.archived.open", "Sources archivées", { sourcesScreenTask(scope, reload, busy, status) { loadArchivedSources(relay, archived) } }, enabled = !busy.value) { ArchivedSourcesLabel() }
    }
}

/**
 * Turns markdown into plain text one line at a time. It trims the line, removes one heading
 * marker, replaces links [t](u) with t, and drops ** and backticks. Lines starting with "* " or "-
 * " become "• " lines, blank lines are dropped, and at most 120 lines are kept. For example, "##
 * Fixes", "- See [notes](u)" gives "Fixes" and "• See notes".
 */
fun changelogText(markdown: String): String = markdown.lineSequence().map { it.trim().removePrefix("### ").removePrefix("## ").removePrefix("# ").replace(Regex("\\[([^\\]]+)\\]\\([^)]+\\)"), "$1").replace("**", "").replace("`", "") }.map { if (it.startsWith("* ") || it.startsWith("- ")) "• " + it.drop(2) else it }.filter { it.isNotBlank() }.take(120).joinToString("\n")

/**
 * A seen version decides on its own: the source is new only when its version differs from it. The
 * official source is never new before something has been seen. Otherwise the source is new only
 * when published_at parses as an ISO instant less than 14 days (1,209,600,000 ms) ago. A missing
 * or unparsable date gives false.
 */
fun sourceIsNew(source: JSONObject, seenVersion: String?): Boolean {
    val version = source.optJSONObject("body")?.optString("version").orEmpty()
    return when {
        version.isBlank() -> false
        source.optString("id") == "official" && seenVersion == null -> false
        seenVersion != null -> seenVersion != version
        runCatching { java.time.Instant.parse(source.optJSONObject("body")?.optString("published_at").orEmpty()).toEpochMilli() }.getOrNull()?.let { System.currentTimeMillis() - it < 14L * 24 * 60 * 60 * 1000 } == true -> true
        else -> false
    }
}

// Une URI qui ne peut pas être ouverte est ignorée.
private fun openUri(context: Context, value: String) { try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value))) } catch (_: Throwable) {} }

// The dialogs of the sources screen: the cleanup candidates to archive, the archived sources to
// restore, and a source's changelog. Each shows while its state holds something.
@Composable
internal fun SourcesDialogs(scope: CoroutineScope, reload: () -> Unit, relay: Relay, busy: MutableState<Boolean>, selected: MutableState<Set<String>>, cleanup: MutableState<JSONObject?>, archived: MutableState<List<JSONObject>?>, notice: MutableState<String>, error: MutableState<String>, changelogFor: MutableState<JSONObject?>, context: Context) {
    // Dismissing the dialog only clears cleanup. The checkbox selection stays until loadCleanup
    // fills it again.
    cleanup.value?.let { maintenance ->
        AlertDialog(
            onDismissRequest = { cleanup.value = null },
            title = { CleanSourcesLabel() },
            text = {
                LazyColumn {
                    val candidates = maintenance.optJSONArray("candidates")?.objects().orEmpty()
                    // This item and the candidate rows are both emitted, but with no candidates
                    // only the message appears.
                    if (candidates.isEmpty()) item { Text("Aucune source à nettoyer.") }
                    // Rows are keyed by candidate id, which must be unique and present; getString
                    // throws otherwise.
                    items(candidates, key = { it.getString("id") }) { source ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A box is checked when its id is in the selected set.
                            // SourceCleanupToggle gets the source and the selected state to build
                            // its change handler.
                            AgentCheckbox("sources.cleanup.${source.getString("id")}", "Archiver ${source.optString("name")}", source.getString("id") in selected.value, SourceCleanupToggle(source, selected))
                            Text(source.optString("name"))
                        }
                    }
                }
            },
            confirmButton = { ArchiveSelectedButton(scope, reload, relay, busy, selected, notice, cleanup, error) },
            dismissButton = { AgentTextButton("sources.cleanup.cancel", "Annuler", { cleanup.value = null }) { CancelLabel() } },
        )
    }
    // An empty list still opens the dialog, showing the "Aucune source archivée." item.
    archived.value?.let { list ->
        AlertDialog(
            onDismissRequest = { archived.value = null },
            title = { ArchivedSourcesTitle() },
            text = {
                LazyColumn {
                    if (list.isEmpty()) item { NoArchivedSourceItem() }
                    // The row renderer is built once per composition of the list and receives the
                    // archived state, so a restore can change the dialog's list.
                    val row = SourcesItemContent(list, scope, reload, relay, busy, archived, notice, error)
                    items(list.size, key = { list[it].getString("id") }) { row(this, it) }
                }
            },
            confirmButton = { AgentTextButton("sources.archived.close", "Fermer", { archived.value = null }) { CloseDialogLabel() } },
        )
    }
    // The title joins the source's name with its body version. A missing body gives an empty
    // version and hides the publication button.
    changelogFor.value?.let { source ->
        val body = source.optJSONObject("body") ?: JSONObject()
        AlertDialog(
            onDismissRequest = { changelogFor.value = null },
            title = { Text("${source.optString("name")} ${body.optString("version")}") },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(changelogText(body.optString("changelog"))) } },
            confirmButton = { AgentTextButton("sources.changelog.close", "Fermer", { changelogFor.value = null }) { CloseLabel() } },
            dismissButton = {
                if (body.optString("url").isNotBlank()) AgentTextButton("sources.changelog.open", "Ouvrir la publication", { openUri(context, body.optString("url")) }) { OpenPostLabel() }
            },
        )
    }
}
