package fr.selnora.atelier

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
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
    onDiscover: () -> Unit,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
    discovering: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    statusText: MutableState<String>,
    errorText: MutableState<String>,
    availableLoaded: MutableState<Boolean>,
    recentApps: List<JSONObject>,
    appListExpanded: MutableState<Boolean>,
    appListLoaded: MutableState<Boolean>,
    appListShowAll: MutableState<Boolean>,
    enabled: Set<String>,
    engineVersion: JSONObject?,
    context: Context,
    selectedApp: MutableState<JSONObject?>,
    settings: SharedPreferences,
    selectedPatches: MutableState<List<JSONObject>?>,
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
                        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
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
            Card {
                discoveryCard(
                    scope, onLoad, relay, onDiscover, onRefresh, onDismiss,
                    discovering, loading, statusText, errorText
                )
            }
        }
    }
    if (!searchOpen.value) {
        item {
            Card {
                availableSourcesCard(scope, onLoad, relay, availableLoaded, loading, statusText, errorText)
            }
        }
    }
    if (!searchOpen.value) {
        item {
            Card {
                reviewedSourcesCard(
                    recentApps, scope, onLoad, relay, loading,
                    appListExpanded, appListLoaded, errorText, appListShowAll
                )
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
    items(visibleSources, key = { it.getString("id") }) { source ->
        SourceItem(source, enabled, engineVersion, relay, context, selectedApp, settings, selectedPatches)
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
                                { runSourceTask(scope, onLoad, loading, errorText) { relay.addSource(source) } }
                            ) {
                                Text("Ajouter cette source")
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
                        Text("Vérifier le moteur compagnon")
                    }
                }
            }
        }
    }
}
