/*
 * Reads the cached catalog and profiles from the relay vault, with each parse failing
 * independently.
 */
package fr.selnora.atelier

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing or invalid catalog gives null; invalid profiles give an empty list.
 */
fun loadCachedCatalog(relay: Relay): Pair<JSONObject?, List<JSONObject>> = runCatching { JSONObject(relay.vault.get("catalog")) }.getOrNull() to runCatching { JSONArray(relay.vault.get("profiles", "[]")).objects() }.getOrDefault(emptyList())
