/*
 * Fills the catalog and profile states from the cache, read on the IO dispatcher, but only where
 * each state is still empty.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loadCatalogIfMissing(relay: Relay, catalog: MutableState<JSONObject>, profiles: MutableState<List<JSONObject>>) {
    val (cachedCatalog, cachedProfiles) = withContext(Dispatchers.IO) { loadCachedCatalog(relay) }
    // A catalog with zero keys counts as missing; a null cached catalog leaves the state
    // unchanged.
    if (getCatalog(catalog) == null) setCatalog(catalog, cachedCatalog)
    // Only an empty profile list is replaced, possibly by another empty list.
    if (getProfiles(profiles).isEmpty()) setProfiles(profiles, cachedProfiles)
}

// An empty catalog is one not loaded yet.
private fun getCatalog(catalog: MutableState<JSONObject>): JSONObject? = catalog.value.takeIf { it.length() > 0 }
/**
 * Null is ignored so the current catalog is never cleared.
 */
private fun setCatalog(catalog: MutableState<JSONObject>, value: JSONObject?) { value?.let { catalog.value = it } }
private fun getProfiles(profiles: MutableState<List<JSONObject>>) = profiles.value
private fun setProfiles(profiles: MutableState<List<JSONObject>>, value: List<JSONObject>) { profiles.value = value }
