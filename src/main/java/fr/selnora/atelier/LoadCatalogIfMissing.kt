package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loadCatalogIfMissing(relay: Relay, catalog: MutableState<JSONObject?>, profiles: MutableState<List<JSONObject>>) {
    val (cachedCatalog, cachedProfiles) = withContext(Dispatchers.IO) { loadCachedCatalog(relay) }
    // The cache fills only empty state and never overwrites data that is already loaded.
    if (getCatalog(catalog) == null) setCatalog(catalog, cachedCatalog)
    if (getProfiles(profiles).isEmpty()) setProfiles(profiles, cachedProfiles)
}
