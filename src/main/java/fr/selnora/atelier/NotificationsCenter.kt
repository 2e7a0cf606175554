/*
 * Shows the incident reports kept on this phone as a list grouped by alert family, with bulk
 * actions, display options and two filter chips above it. The activity-bound NotificationsCenter
 * holds the incident list and the opened report, and loads the list again whenever the activity's
 * last sync time changes. It passes the list to the stateless overload and turns that overload's
 * callbacks into a stored change followed by a reload. The stateless overload filters the list by
 * the stored hide-after-reading setting and the chosen chip. It classifies each remaining incident
 * into a family and draws one header per family, with the family's rows below it while it is
 * expanded. ReportDialog shows the opened report until it is hidden.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The shown list is derived from [incidents] on every recomposition, so it changes only when the
 * caller passes a new list, such as the one loaded again after each callback in the activity
 * overload.
 */
@Composable
fun NotificationsCenter(
    incidents: List<JSONObject>,
    catalog: JSONObject?,
    relay: Relay,
    modifier: Modifier = Modifier,
    onOpen: (JSONObject) -> Unit,
    onMarkAllRead: () -> Unit,
    onIgnoreAll: () -> Unit,
    onHideSeen: () -> Unit,
    onPolicyChange: () -> Unit,
    onIgnore: (JSONObject) -> Unit,
    onAction: (String, JSONObject) -> Unit = { _, _ -> }
) {
    var showAll by rememberSaveable { mutableStateOf(false) }
    // Only the originals family starts expanded.
    var expandedFamilies by remember { mutableStateOf(setOf("ORIGINALS")) }
    // showAll and showOptions survive activity recreation through rememberSaveable, while
    // expandedFamilies uses plain remember and goes back to its starting set.
    var showOptions by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // Both policy values are read from storage once, when this composable first enters the
    // composition. The switch writes the new value into hideReadState, and both state holders are
    // also handed to RetentionFilterItem, so the filter below sees the current values without
    // reading storage again.
    val hideReadState = remember { mutableStateOf(Incidents.hideRead(context)) }
    var hideRead by hideReadState
    val retention = remember { mutableIntStateOf(Incidents.days(context)) }
    val days by retention
    val unread = Incidents.unreadCount(incidents)
    // Worked case: in À traiter with hideRead on, an unseen and unignored incident stays, while a
    // seen one or an ignored one is dropped; with hideRead off only ignored ones are dropped; Tout
    // keeps every incident, ignored ones included.
    val visibleIncidents = incidents.filter { item ->
        showAll || (
            !item.optBoolean("ignored") &&
            (!hideRead || !item.optBoolean("seen"))
        )
    }

    Column(modifier.fillMaxSize()) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Rapports et alertes", style = MaterialTheme.typography.titleLarge)
                Text(
                    "$unread non lu(s) · l’historique reste conservé sur ce téléphone.",
                    style = MaterialTheme.typography.bodySmall
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Enabled only while Incidents.unreadCount reports at least one unread
                    // incident.
                    AgentTextButton(
                        "notificationscenter.textbutton.001",
                        "Tout marquer comme lu",
                        onMarkAllRead,
                        enabled = unread > 0
                    ) {
                        Text("Tout marquer comme lu")
                    }
                    // Enabled while at least one incident, shown or filtered out, is not yet
                    // ignored.
                    AgentTextButton(
                        "notificationscenter.textbutton.002",
                        "Masquer tous les rapports",
                        onIgnoreAll,
                        enabled = incidents.any { !it.optBoolean("ignored") }
                    ) {
                        Text("Masquer tous les rapports")
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The enabled test matches the set that onHideSeen hides in the activity
                    // overload: incidents that are seen and not yet ignored.
                    AgentTextButton(
                        "reports.clear.seen",
                        "Masquer les rapports lus",
                        onHideSeen,
                        enabled = incidents.any { it.optBoolean("seen") && !it.optBoolean("ignored") }
                    ) {
                        Text("Masquer les rapports lus")
                    }
                }
                // Only toggles the options panel below; nothing is stored.
                AgentTextButton(
                    "reports.display.options",
                    "Options d’affichage des rapports",
                    { showOptions = !showOptions }
                ) {
                    Text(
                        if (showOptions) "Fermer les options" else "Options d’affichage"
                    )
                }
                if (showOptions) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Masquer après lecture",
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        AgentSwitch(
                            "reports.hide_read",
                            "Masquer les rapports après lecture",
                            hideRead,
                            { value ->
                                hideRead = value
                                // hideRead already holds the new value here because the delegated
                                // setter wrote hideReadState just before. The policy is stored as
                                // a pair with the current retention days.
                                Incidents.policy(context, hideRead, days)
                                onPolicyChange()
                            }
                        )
                    }
                    Text("Masquage automatique après :", style = MaterialTheme.typography.labelMedium)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A new RetentionFilterItem is built each time this LazyRow content runs,
                        // sharing retention and hideReadState with the switch so both controls
                        // store one policy. The count 4 given to items matches the four day
                        // choices in the list, and the two must change together.
                        val retentionItem = RetentionFilterItem(listOf(0, 7, 30, 90), context, onPolicyChange, retention, hideReadState)
                        items(4) { index -> with(retentionItem) { Content(index) } }
                    }
                    Text(
                        "Les rapports masqués restent dans Tout et sur le VPS pendant leur durée de conservation.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The two chips are exclusive: each one sets showAll, and the other chip's
                // selected state follows from it.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AgentFilterChip(
                        "notificationscenter.filterchip.003",
                        "À traiter",
                        !showAll,
                        { showAll = false },
                        { Text("À traiter") }
                    )
                    AgentFilterChip(
                        "notificationscenter.filterchip.004",
                        "Tout",
                        showAll,
                        { showAll = true },
                        { Text("Tout") }
                    )
                }
            }
        }

        // The empty message depends on the chip, since À traiter can be empty while Tout still
        // holds ignored or read reports.
        if (visibleIncidents.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
                Text(if (showAll) "Aucun rapport enregistré." else "Aucun rapport à traiter.")
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(vertical = 12.dp)
            ) {
                // Each visible incident is classified once per run of this content and paired with
                // its alert, so that grouping and the rows below use the same result.
                val classifiedIncidents = visibleIncidents.map { incident ->
                    val alert = AlertClassifier.classify(incident)
                    incident to alert
                }
                val grouped = classifiedIncidents.groupBy { it.second.family }
                // Groups appear in AlertFamily declaration order, and families with no visible
                // incident are skipped, so group order never follows incident order. Inside a
                // family, groupBy keeps the incidents in their list order.
                AlertFamily.values().filter { it in grouped }.forEach { family ->
                    val familyItems = grouped.getValue(family)
                    // Counts only unseen incidents among the visible ones, so in À traiter with
                    // hideRead on, seen ones are already gone and no longer count.
                    val familyUnread = familyItems.count { !it.first.optBoolean("seen") }
                    // The family- prefix keeps header keys apart from the row keys, which are
                    // local ids.
                    item(key = "family-${family.name}") {
                        AgentCard(
                            "reports.family.${family.name.lowercase()}",
                            family.title,
                            Modifier.fillMaxWidth(),
                            selected = family.name in expandedFamilies,
                            action = {
                                expandedFamilies = if (family.name in expandedFamilies) {
                                    expandedFamilies - family.name
                                } else {
                                    expandedFamilies + family.name
                                }
                            },
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                        ) {
                            Row(
                                Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        "${family.title} · ${familyItems.size}",
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    Text(
                                        family.subtitle +
                                            if (familyUnread > 0) {
                                                " $familyUnread non lu(s)."
                                            } else {
                                                ""
                                            },
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    // Example: a family whose incidents have kinds A, B and A is
                                    // summarised as A (2) · B (1).
                                    val counts = familyItems
                                        .groupingBy { it.first.optString("kind") }
                                        .eachCount()
                                    Text(
                                        counts.entries.joinToString(" · ") { "${it.key} (${it.value})" },
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.primary,
                                        maxLines = 2
                                    )
                                }
                                Icon(
                                    if (family.name in expandedFamilies) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                                    if (family.name in expandedFamilies) "Replier" else "Déplier"
                                )
                            }
                        }
                    }
                    // Rows are emitted only for expanded families; a collapsed family contributes
                    // just its header item.
                    if (family.name in expandedFamilies) {
                        // rows is a function called with the current LazyItemScope and the index
                        // into familyItems, which draws one incident row.
                        val rows = NotificationItemContent(familyItems, relay, catalog, context, onPolicyChange, onIgnore, onAction, onOpen)
                        items(
                            familyItems.size,
                            key = { familyItems[it].first.optString("local_id") }
                        ) { index -> rows(this, index) }
                    }
                }
            }
        }
    }
}

/**
 * The reports centre of [activity]: the incidents kept on this phone, read again after each sync
 * and each change; the report opened from a row, and the fixes that the alerts offer.
 */
@Composable
internal fun NotificationsCenter(activity: MainActivity) {
    // Coroutines launched on this scope are cancelled when this composable leaves the composition,
    // including a change whose reload has not finished yet.
    val scope = rememberCoroutineScope()
    val incidents = remember { mutableStateOf(emptyList<JSONObject>()) }
    val incident = remember { mutableStateOf<JSONObject?>(null) }
    val publisherConfirm = activity.publisherConfirm
    // Runs on first composition and again whenever lastSync changes. A new key cancels a load that
    // is still running before starting a new one.
    LaunchedEffect(activity.lastSync.longValue) { loadIncidents(activity, incidents) }
    // Each change is stored off the main thread, then the list is read again.
    fun change(block: () -> Unit) {
        scope.launch {
            withContext(Dispatchers.IO) { block() }
            loadIncidents(activity, incidents)
        }
    }
    with(activity) {
        NotificationsCenter(
            incidents.value, catalog.value, relay,
            onOpen = { MarkIncidentSeenAction(activity, it, incident)(); change {} },
            onMarkAllRead = { change { incidents.value.filterNot { it.optBoolean("seen") }.forEach { Incidents.markSeen(activity, it) } } },
            onIgnoreAll = { change { incidents.value.filterNot { it.optBoolean("ignored") }.forEach { Incidents.ignore(activity, it) } } },
            onHideSeen = { change { incidents.value.filter { it.optBoolean("seen") && !it.optBoolean("ignored") }.forEach { Incidents.ignore(activity, it) } } },
            onPolicyChange = { change {} },
            onIgnore = { item -> change { Incidents.ignore(activity, item) } },
            onAction = { fix, item ->
                FixAlertAction(
                    item, notificationsOpen, tab, sourcesSection, activity, relay, status, scope, busy, profileError, versionChosen, editing,
                    publisherFor, publisherConfirm, recoveryBusy, syncCache, syncProjection, preferences, syncRunning, refreshing, catalog,
                    lastCatalog, lastSettings, handledCommands, readyFiles, installInFlight, installQueue, installBatchSize, systemInstallPending,
                    microGBusy, microGRelease, microGMessage, showMicroGPrompt, profiles, remoteJobs, remoteBatches, upcoming, remoteSettings,
                    remotePrefs, lastSync, syncFailureCount,
                )(fix)
            },
        )
        // ReportDialog draws nothing while no incident is open, so it can always be composed here.
        ReportDialog(activity, incident, incidents)
        PublisherConfirmDialog(activity)
    }
}

/**
 * The report [incident] opened from a list of [incidents]: sent, retried, hidden or diagnosed
 * there; the list is read again after each change.
 */
@Composable
internal fun ReportDialog(activity: MainActivity, incident: MutableState<JSONObject?>, incidents: MutableState<List<JSONObject>>) {
    val scope = rememberCoroutineScope()
    with(activity) {
        // The dialog exists only while an incident is open; clearing incident removes it.
        incident.value?.let { item ->
            val report = item.optJSONObject("report")
            IncidentDialog(
                item, report?.optJSONObject("analysis") ?: report?.optJSONObject("body")?.optJSONObject("analysis"), item.optBoolean("private"),
                onRetry = { MainActivity.recoverTask(recoveryBusy, status, activity, scope, busy, profileError, it) },
                onChanged = {
                    MainActivity.runAtelier(scope, busy, status, profileError) {
                        runIncidentLookup(
                            activity, syncCache, syncProjection, preferences, syncRunning, refreshing, catalog, tab, lastCatalog, lastSettings,
                            relay, scope, handledCommands, readyFiles, installInFlight, installQueue, status, installBatchSize, systemInstallPending,
                            microGBusy, microGRelease, microGMessage, showMicroGPrompt, notificationsOpen, sourcesSection, profiles, remoteJobs,
                            remoteBatches, upcoming, remoteSettings, remotePrefs, lastSync, syncFailureCount, item, incident,
                        )
                        loadIncidents(activity, incidents)
                    }
                },
                onHide = { incident.value = null; scope.launch { loadIncidents(activity, incidents) } },
                relay = relay,
            )
        }
    }
}
