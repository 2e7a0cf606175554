/*
 * Brings exported bundle and selection settings into the local service in stages that share state
 * through the vault keys "pending_import", "exports_seen" and "export_review". preview turns an
 * export text into a plain form: either a bare selection array under the empty key, or a "bundles"
 * list plus a "sources" list of URLs. accept registers those URLs through the relay and stores the
 * preview as pending. applyPending later matches the pending bundles against a catalog and writes
 * profiles, clearing the pending value only on success. scan watches a chosen folder and stores
 * the preview of each new or changed export for review.
 */
package fr.selnora.atelier

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object ManagedImport {
    fun preview(text: String): JSONObject {
        // The limit counts characters, while scan applies the same number to a file's byte size.
        check(text.length < 2_097_152) { "Export trop volumineux" }
        val value = JSONTokener(text).nextValue()
        // A bare selection array is kept as is under the empty key.
        if (value is JSONArray) return JSONObject().put("", value)
        check(value is JSONObject) { "Export JSON attendu" }
        val settings = if (value.has("settings")) value.optJSONObject("selections") else value
        // When there is no "bundles" array, the settings object itself is read as a single bundle,
        // and a null settings object gives no bundles at all.
        val oldBundles = settings?.optJSONArray("bundles")?.objects()
            ?: listOfNotNull(settings)
        val bundles = JSONArray()
        for (item in oldBundles) {
            // A missing or blank source becomes "api", which applyPending maps to the official
            // source.
            val source = item.optString("bundleSource").ifBlank { "api" }
            bundles.put(JSONObject().put("bundleName", item.optString("bundleName", "Landadex")).put("bundleSource", source).put("selections", item.optJSONObject("selections") ?: JSONObject()).put("options", item.optJSONObject("options") ?: JSONObject()))
        }
        val urls = linkedSetOf<String>()
        // Recursion only follows the listed keys, so URLs under other keys are ignored, and the
        // linked set drops repeats while keeping first-seen order.
        fun walk(node: Any?) {
            when (node) {
                is JSONObject -> node.keys().forEach { key -> if (key in listOf("source", "sources", "bundles", "patchBundles", "data", "patchSources")) walk(node.opt(key)) }
                is JSONArray -> for (i in 0 until node.length()) walk(node.opt(i))
                is String -> if (node.startsWith("https://") && (node.contains("github") || node.contains("gitlab") || node.endsWith(".json"))) urls += node
            }
        }
        // Only the "settings" subtree is searched, so an export without it yields an empty
        // "sources" list.
        walk(value.optJSONObject("settings"))
        return JSONObject().put("bundles", bundles).put("sources", JSONArray(urls.toList()))
    }

    fun accept(ctx: Context, preview: JSONObject) {
        val relay = Relay(ctx)
        val urls = linkedSetOf<String>()
        preview.optJSONArray("sources")?.strings()?.let { urls += it }
        preview.optJSONArray("bundles")?.objects()?.forEach {
            val source = it.optString("bundleSource")
            if (source != "api" && source.startsWith("https://")) urls += source
        }
        // Each distinct URL is posted once as a locator; applyPending resolves non-official
        // bundles by finding these locators in the catalog and stops if one is absent.
        urls.forEach { relay.request("/api/sources", "POST", JSONObject().put("locator", it)) }
        relay.vault.set("pending_import", preview.toString())
    }

    fun applyPending(ctx: Context, catalog: JSONObject) {
        val relay = Relay(ctx)
        val text = relay.vault.get("pending_import").ifEmpty { return }
        val preview = JSONObject(text)
        val profiles = JSONArray(relay.request("/api/profiles")).objects()
        // The empty key marks the bare-array form produced by preview.
        if (preview.has("")) {
            for ((packageName, profile) in selectionImport(preview.getJSONArray("").toString(), catalog)) {
                // In this form, a package that already has a profile is left untouched.
                if (profiles.any { it.optString("package") == packageName }) continue
                relay.request("/api/profiles/$packageName", "PUT", profile)
            }
            relay.vault.set("pending_import", "")
            return
        } else {
            val sources = catalog.optJSONArray("sources")?.objects().orEmpty()
            val selected = linkedMapOf<String, MutableList<JSONObject>>()
            for (bundle in preview.optJSONArray("bundles")?.objects().orEmpty()) {
                val externalSource = bundle.optString("bundleSource", "api")
                val sourceId = if (externalSource == "api" || externalSource.contains("LandadexApp/landadex-patches", true)) "official" else sources.firstOrNull { it.optString("locator") == externalSource }?.optString("id") ?: return
                val sourceRecord = sources.firstOrNull { it.optString("id") == sourceId }
                val sourceBody = sourceRecord?.optJSONObject("body")
                // A non-official source whose catalog body has no "metadata" stops the import in
                // the same way.
                if (sourceId != "official" && sourceBody?.optJSONObject("metadata") == null)
                    return
                for ((packageName, sourcePatches) in bundle.optJSONObject("selections")?.let { parsed -> parsed.keys().asSequence().associateWith { parsed.optJSONArray(it)?.strings().orEmpty() } } ?: emptyMap()) {
                    if (sourcePatches.isEmpty()) continue
                    // Example: source id "s1" and patch "p" give "s1::p", while official patch
                    // names stay bare.
                    val prefixed = sourcePatches.map { if (sourceId == "official") it else "$sourceId::$it" }
                    // Keep the pending import untouched when patches are no longer in the catalog.
                    if (prefixed.any { it !in catalog.getJSONArray("patches").objects().map { candidate -> candidate.getString("name") }.toSet() }) {
                        relay.log("Import conservé : certains patchs sont retirés ou renommés pour $packageName")
                        return
                    } else {
                        val mappedOptions = JSONObject()
                        val oldOptions = bundle.optJSONObject("options")?.optJSONObject(packageName)
                        oldOptions?.keys()?.forEach { patch ->
                            val full = if (sourceId == "official") patch else "$sourceId::$patch"
                            // Options are kept only for patches in this selection, with their
                            // names prefixed the same way, and each value is passed through
                            // importedOptionValue.
                            if (full in prefixed) mappedOptions.put(full, oldOptions.getJSONObject(patch).let { values -> JSONObject().also { mapped -> values.keys().forEach { key -> val value = values.get(key); mapped.put(key, importedOptionValue(value)) } } })
                        }
                        // A package collects one entry per bundle that selects patches for it.
                        selected.getOrPut(packageName) { mutableListOf() } += JSONObject().put("source", sourceId).put("selection", JSONArray(prefixed)).put("options", mappedOptions)
                    }
                }
            }
            for ((packageName, entries) in selected) {
                val target = profiles.firstOrNull { it.optString("package") == packageName }
                // The existing profile's selection, options and source ids are the starting point
                // of the merge.
                val mergedSelection = target?.getJSONArray("selection")?.strings()?.toMutableSet() ?: mutableSetOf()
                val mergedOptions = target?.optJSONObject("options") ?: JSONObject()
                val usedSources = target?.optJSONArray("source_ids")?.strings()?.toMutableSet() ?: mutableSetOf()
                for (entry in entries) {
                    val source = entry.getString("source")
                    // A source already in source_ids adds nothing, so earlier choices win.
                    // Example: with source_ids ["official"], an official entry is skipped, while
                    // an "s1" entry adds "s1::p" and only option keys the profile lacks.
                    if (source !in usedSources) {
                        usedSources += source
                        mergedSelection += entry.getJSONArray("selection").strings()
                        val entryOptions = entry.getJSONObject("options")
                        entryOptions.keys().forEach { key -> if (!mergedOptions.has(key)) mergedOptions.put(key, entryOptions.get(key)) }
                    }
                }
                // A new profile starts enabled and not experimental, while an existing profile
                // object is updated in place.
                val updated = target ?: JSONObject().put("enabled", true).put("experimental", false)
                relay.request("/api/profiles/$packageName", "PUT", updated.put("selection", JSONArray(mergedSelection.sorted())).put("options", mergedOptions).put("source_ids", JSONArray(usedSources.toList())))
            }
        }
        // The pending value is cleared only after every profile has been written.
        relay.vault.set("pending_import", "")
        relay.log("Sources et sélections Landadex importées ; choix Atelier existants conservés.")
    }

    fun scan(ctx: Context) {
        val relay = Relay(ctx)
        // The stored value is a document tree URI, and an empty value means no folder has been
        // chosen.
        val raw = relay.vault.get("export_folder").ifEmpty { return }
        // Any failure is swallowed, and exports_seen is then not saved for this scan.
        runCatching {
            val tree = Uri.parse(raw)
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            val seen = JSONObject(relay.vault.get("exports_seen", "{}"))
            ctx.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED), null, null, null)?.use { cursor ->
                val modifiedColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                while (cursor.moveToNext()) {
                    // The column indexes follow the projection order given to query.
                    val document = cursor.getString(0)
                    val name = cursor.getString(1)
                    val size = cursor.getLong(2)
                    // Size is in bytes, and empty files are skipped.
                    if (!name.endsWith(".json", true) || size !in 1..2_097_152) continue
                    val modified = if (modifiedColumn >= 0) cursor.getLong(modifiedColumn).coerceAtLeast(0L) else 0L
                    // Seen entries are stored as "modified:size:digest".
                    val metadata = "$modified:$size:"
                    val previous = seen.optString(document)
                    // A file is skipped when its modified time and size match the stored entry;
                    // with an unknown time of 0 it is always re-read and judged by digest alone.
                    if (modified > 0L && previous.startsWith(metadata)) continue
                    val uri = DocumentsContract.buildDocumentUriUsingTree(tree, document)
                    val bytes = ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: continue
                    val digest = sha(bytes.toByteArray())
                    // A file that is not an export is remembered too, so the next files are read.
                    if (previous != digest && !previous.endsWith(":$digest")) runCatching { relay.vault.set("export_review", preview(bytes).toString()) }
                    seen.put(document, metadata + digest)
                }
            }
            // The seen map is written once, after every file has been examined.
            relay.vault.set("exports_seen", seen.toString())
        }
    }
}
