package fr.selnora.atelier

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Settings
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
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Title of each route of [MainActivity.route]. */
private fun title(route: String): String = when {
    route == "activity" -> "Activité"
    route == "sources" -> "Sources"
    route == "originals" -> "Originaux"
    route == "reports" -> "Rapports et diagnostics"
    route == "install" -> "Installation"
    route.startsWith("settings/") -> settingsDestinations.first { "settings/${it.id}" == route }.title
    route == "settings" -> "Réglages"
    else -> "Applications"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScreen(activity: MainActivity) {
    val route = activity.route()
    val tab = activity.tab
    val installTabVisible = activity.readyFiles.value.isNotEmpty()
    // The agent sees the route shown and goes where the screen goes, back included.
    SideEffect { AtelierAgent.bind(route, activity::navigate) { activity.onBackPressedDispatcher.onBackPressed() } }
    LaunchedEffect(tab.intValue) { activity.recordTabHistory(activity.previousTab, tab, activity.tabHistory) }
    LaunchedEffect(installTabVisible) { InstallTabReset(installTabVisible, tab).run() }
    BackHandler(activity.canGoBack()) { activity.goBack() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title(route)) },
                navigationIcon = {
                    if (activity.canGoBack()) AgentIconButton("main.back", "Retour", activity::goBack, ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
                },
                actions = {
                    AgentIconButton("main.reports", "Notifications", { activity.notificationsOpen.value = true }, ) { Icon(Icons.Outlined.Notifications, null) }
                    AgentIconButton("main.settings", "Réglages", { activity.navigate("settings") }, ) { Icon(Icons.Outlined.Settings, null) }
                },
            )
        },
        bottomBar = {
            NavigationBar {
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
        Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp)) {
            if (activity.status.value.isNotEmpty()) Text(activity.status.value, Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.bodySmall)
            Box(Modifier.weight(1f)) {
                when (route) {
                    // Issue 9 (reports centre) fills this spot with NotificationsCenter.
                    "reports" -> ScreenSpot("Rapports et diagnostics")
                    "activity" -> ActivityScreen(activity)
                    // Issue 8 (Sources) fills this spot with SourcesScreen (and SourcesTabs).
                    "sources" -> ScreenSpot("Sources")
                    // Issue 11 (Originals) fills this spot with OriginalsScreen.
                    "originals" -> ScreenSpot("Originaux")
                    "install" -> InstallScreen(activity)
                    "applications" -> ApplicationsList(activity)
                    else -> SettingsNavigator(activity.settingsQuery.value, { activity.settingsQuery.value = it }, activity.settingsSection.value, { activity.settingsSection.value = it }) { id ->
                        SettingsContent(activity, id)
                    }
                }
            }
        }
    }
}

/** The place of a screen that its own issue brings in. */
@Composable
private fun ScreenSpot(title: String) {
    Text(title, style = MaterialTheme.typography.headlineSmall)
}

/**
 * The applications of the catalog. Issue 6 (Applications) replaces this call with the full list
 * (AtelierItemContent); until the phone is paired it leads to the association screen.
 */
@Composable
private fun ApplicationsList(activity: MainActivity) {
    val apps = activity.catalog.value.optJSONObject("apps") ?: JSONObject()
    if (activity.server.value.isEmpty()) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Associez ce téléphone à votre serveur pour retrouver vos applications.")
                AgentButton("applications.associate", "Association privée", { activity.navigate("settings/association") })
            }
        }
        return
    }
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(apps.keys().asSequence().sorted().toList()) { pkg ->
            val name = apps.optJSONObject(pkg)?.optString("name", pkg) ?: pkg
            AgentCard("app.$pkg", name, Modifier.fillMaxWidth()) {
                Text(name, Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp), style = MaterialTheme.typography.titleMedium)
                Text(pkg, Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** What each settings destination shows. Issue 10 (Settings) fills the spots left here. */
@Composable
private fun SettingsContent(activity: MainActivity, id: String) {
    when (id) {
        "association" -> AssociationSettings(activity)
        "diagnostics" -> AgentDiagnosticsSettings()
        else -> ScreenSpot(settingsDestinations.first { it.id == id }.title)
    }
}

/** The server's address and the pairing code or link, as the server's owner gave them. */
@Composable
private fun AssociationSettings(activity: MainActivity) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Association privée", style = MaterialTheme.typography.titleLarge)
            AgentOutlinedTextField("association.server", "Serveur HTTPS", value = activity.server.value, onValueChange = { activity.server.value = it.trim() }, modifier = Modifier.fillMaxWidth(), label = { Text("Serveur HTTPS") }, singleLine = true)
            AgentOutlinedTextField("association.code", "Code ou lien d’association", true, activity.code.value, { activity.code.value = it }, Modifier.fillMaxWidth(), !activity.busy.value, { Text("Code ou lien d’association") }, true)
            if (activity.profileError.value.isNotEmpty()) AgentFeedback("Association", activity.profileError.value)
        }
    }
}
