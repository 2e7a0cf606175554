/*
 * Turns an exported patch selection, either a one-element JSON array or a settings or bundle
 * object, into per-package entries for three fixed package names. Both formats build a list of
 * names and an options object for each package, then hand them to acceptSelection. acceptSelection
 * checks the names against the catalog and writes the entry. Any rejected input aborts the whole
 * import with a thrown IllegalStateException, so partial results are never returned.
 */
package fr.selnora.atelier

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

fun selectionImport(text: String, catalog: JSONObject): Map<String, JSONObject> {
    // Input of 2 097 152 characters or more is refused before any parsing.
    if (text.length >= 2_097_152) error("Export trop volumineux")
    val packages = listOf("com.google.android.youtube", "com.google.android.apps.youtube.music", "com.reddit.frontpage")
    val value = JSONTokener(text).nextValue()
    val result = LinkedHashMap<String, JSONObject>()
    if (value is JSONArray) {
        // The array form must hold exactly one element, whose "patches" object maps patch names to
        // their state.
        if (value.length() != 1) error("Importez uniquement le bundle officiel Landadex.")
        val patches = value.getJSONObject(0).getJSONObject("patches")
        for (packageName in packages) {
            val available = catalog.getJSONArray("patches").objects().filter { patch ->
                patch.isNull("compatiblePackages") || patch.getJSONArray("compatiblePackages").objects().any { it.getString("packageName") == packageName }
            }.map { it.getString("name") }.toSet()
            // Names are already limited to the catalog set here, so acceptSelection cannot reject
            // them in this path; only names with "enabled" true are kept.
            val enabled = patches.keys().asSequence().filter { it in available && patches.getJSONObject(it).optBoolean("enabled") }.toList()
            val options = JSONObject().apply {
                enabled.forEach { put(it, patches.getJSONObject(it).optJSONObject("options") ?: JSONObject()) }
            }
            acceptSelection(catalog, result, packageName, enabled, options)
        }
    } else if (value is JSONObject) {
        // An object with "settings" is a full settings export whose selections sit under
        // "selections"; any other object is used as is.
        val root = if (value.has("settings")) {
            value.optJSONObject("selections") ?: error("Cet export ne contient pas de sélections")
        } else value
        // Without a "bundles" array, the root itself is treated as the single bundle.
        val bundles = root.optJSONArray("bundles")?.objects() ?: listOf(root)
        for (bundle in bundles) {
            val source = bundle.optString("bundleSource")
            // A blank source is accepted; otherwise the source must contain the expected path,
            // compared ignoring case.
            if (source.isNotBlank() && !source.contains("LandadexApp/landadex-patches", true)) {
                error("Source autre que Landadex officiel : import non effectué.")
            }
            val selections = bundle.optJSONObject("selections") ?: continue
            for (packageName in packages) {
                // A package missing from the selections is skipped, and so is a bundle without
                // selections.
                val names = selections.optJSONArray(packageName)?.strings() ?: continue
                val options = bundle.optJSONObject("options")?.optJSONObject(packageName)
                val chosen = JSONObject().apply {
                    // Options are kept only for selected patches, and each value goes through
                    // importedOptionValue.
                    options?.keys()?.forEach { name ->
                        if (name in names) put(name, options.getJSONObject(name).let { patchOptions ->
                            JSONObject().apply {
                                patchOptions.keys().forEach { key ->
                                    val option = patchOptions.get(key)
                                    put(key, importedOptionValue(option))
                                }
                            }
                        })
                    }
                }
                acceptSelection(catalog, result, packageName, names, chosen)
            }
        }
    } else error("Format d’export inconnu")
    // acceptSelection ignores empty name lists, so this fires when no package contributed a
    // selection.
    if (result.isEmpty()) error("Aucune sélection compatible trouvée")
    return result
}

// Rejects any selected patch name that the catalog does not offer for this package.
private fun acceptSelection(
    catalog: JSONObject,
    target: MutableMap<String, JSONObject>,
    packageName: String,
    names: List<String>,
    options: JSONObject,
) {
    if (names.isEmpty()) return
    val available = catalog.getJSONArray("patches").objects().filter { patch ->
        patch.isNull("compatiblePackages") || patch.getJSONArray("compatiblePackages").objects().any {
            it.getString("packageName") == packageName
        }
    }.map { it.getString("name") }.toSet()
    // Unlike the array path, names here come straight from the export, so an unknown name fails
    // the whole import.
    val missing = names.toSet() - available
    if (missing.isNotEmpty()) error("Patch retiré, renommé ou non officiel : ${missing.joinToString()}")
    // A later bundle overwrites an earlier entry for the same package; names are deduplicated and
    // sorted, so ["b","a","b"] is stored as ["a","b"].
    target[packageName] = JSONObject()
        .put("selection", JSONArray(names.distinct().sorted()))
        .put("options", options)
        .put("enabled", true)
        .put("experimental", false)
}

/**
 * An option value as imported: a string that is one whole JSON value is re-read, so "42" becomes
 * the number 42 and "true" a Boolean; other text, and other values, stay as they are.
 */
internal fun importedOptionValue(value: Any): Any =
    if (value is String) runCatching { JSONTokener(value).run { nextValue().takeUnless { more() } } }.getOrNull() ?: value else value
