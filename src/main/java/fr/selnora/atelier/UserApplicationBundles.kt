/*
 * Keeps user-defined application bundles as one JSON array string in the vault. `upsert` checks
 * the name and package list and builds one entry per package, each with a copy of that package's
 * patch profile. It then compares the entry with the stored version of the same bundle, adds a
 * history entry with the changes, keeps the last 20 entries, and writes the whole list back.
 * `load` is the only read path, and both `upsert` and `delete` rewrite the full array.
 */
package fr.selnora.atelier

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Stores user-maintained application bundles with patch-recipe snapshots and change history. */
object UserApplicationBundles {
  private const val STORAGE_KEY = "user_application_bundles"

  /**
   * If the stored text cannot be parsed, this returns an empty list instead of throwing, so the
   * next upsert or delete overwrites the unreadable value.
   */
  fun load(vault: Vault): List<JSONObject> = runCatching {
    JSONArray(vault.get(STORAGE_KEY, "[]")).objects()
  }.getOrDefault(emptyList())

  /**
   * Arrays and options are copied by re-parsing their string form, so later changes to the
   * caller's profile don't leak into the stored copy. Missing keys get defaults, and a null
   * profile yields null, so the app is stored without a "profile" key.
   */
  private fun snapshot(profile: JSONObject?): JSONObject? = profile?.let {
    JSONObject().apply {
      listOf("selection", "source_ids").forEach { key ->
        put(key, JSONArray(it.optJSONArray(key)?.toString() ?: "[]"))
      }
      put("options", JSONObject(it.optJSONObject("options")?.toString() ?: "{}"))
      put("version_pin", it.opt("version_pin") ?: JSONObject.NULL)
      put("patch_channel", it.optString("patch_channel", "stable"))
      put("experimental", it.optBoolean("experimental", false))
      put("auto_new_patches", it.optBoolean("auto_new_patches", false))
      put("auto_patch", it.optBoolean("auto_patch", false))
      put("notification_policy", it.optString("notification_policy", "automatic"))
      put("enabled", it.optBoolean("enabled", true))
    }
  }

  fun upsert(
    vault: Vault,
    id: String?,
    name: String,
    packages: List<String>,
    appNames: Map<String, String>,
    profileFor: (String) -> JSONObject?,
  ): JSONObject {
    // A name of only spaces becomes empty and fails the check below with IllegalArgumentException.
    // Longer names are cut to 60 characters.
    val cleanName = name.trim().take(60)
    require(cleanName.isNotEmpty()) { "Donnez un nom au bundle." }
    // Duplicates are dropped and the first-seen order is kept.
    val cleanPackages = packages.distinct()
    require(cleanPackages.isNotEmpty()) { "Sélectionnez au moins une application." }
    val bundles = load(vault)
    // A null or unknown id creates a new bundle with a 32-character id, which is a random UUID
    // with its dashes removed.
    val existing = id?.let { current -> bundles.firstOrNull { it.optString("id") == current } }
    val bundleId = existing?.optString("id")?.takeIf(String::isNotBlank) ?: UUID.randomUUID().toString().replace("-", "")
    val nextApps = JSONArray().apply {
      cleanPackages.forEach { pkg ->
        put(
          JSONObject()
            .put("package", pkg)
            .put("name", appNames[pkg] ?: pkg)
            .apply { snapshot(profileFor(pkg))?.let { put("profile", it) } },
        )
      }
    }
    val previousApps = existing?.optJSONArray("apps")?.objects().orEmpty()
    // If old apps repeat a package, the last one wins.
    val previousByPackage = previousApps.associateBy { it.optString("package") }
    val selectedPackages = cleanPackages.toSet()
    // Removed applications first, then additions and recipe changes of the kept ones.
    val changes = JSONArray().apply {
      previousByPackage.forEach { (pkg, app) ->
        if (pkg !in selectedPackages) {
          put(change(app, listOf("Application retirée du bundle")))
        }
      }
    }
    // Kept apps with no differences add nothing.
    nextApps.objects().forEach { app ->
      val pkg = app.getString("package")
      val old = previousByPackage[pkg]
      // New apps get an "added" line followed by the version and patch count of their recipe.
      val lines = if (old == null) {
        listOf("Application ajoutée au bundle") + recipeSummary(app.optJSONObject("profile"))
      } else {
        compare(old.optJSONObject("profile"), app.optJSONObject("profile"))
      }
      // Kept apps whose comparison finds no difference add nothing to the changes.
      if (lines.isNotEmpty()) changes.put(change(app, lines))
    }
    // Old history is copied, and a new entry is always added, even when `changes` is empty.
    val history = JSONArray(existing?.optJSONArray("history")?.toString() ?: "[]").apply {
      put(
        JSONObject()
          .put("at", System.currentTimeMillis())
          .put("applications", changes),
      )
      // Keep only the 20 most recent history entries.
      while (length() > 20) {
        // Each pass rebuilds the array without its first (oldest) entry. For example, 21 entries
        // take one pass and leave 20.
        val kept = JSONArray()
        for (index in 1 until length()) kept.put(get(index))
        while (length() > 0) remove(0)
        for (index in 0 until kept.length()) put(kept.get(index))
      }
    }
    val updated = JSONObject()
      .put("id", bundleId)
      .put("name", cleanName)
      .put("updated_at", System.currentTimeMillis())
      .put("apps", nextApps)
      .put("history", history)
    // The edited bundle is removed from its old place and added at the end of the list.
    val next = bundles.filterNot { it.optString("id") == bundleId } + updated
    vault.set(STORAGE_KEY, JSONArray(next).toString())
    return updated
  }

  fun delete(vault: Vault, id: String) {
    vault.set(
      STORAGE_KEY,
      JSONArray(load(vault).filterNot { it.optString("id") == id }).toString(),
    )
  }

  private fun change(app: JSONObject, lines: List<String>): JSONObject =
    JSONObject()
      .put("package", app.optString("package"))
      .put("name", app.optString("name", app.optString("package")))
      .put("changes", JSONArray(lines))

  private fun recipeSummary(profile: JSONObject?): List<String> {
    if (profile == null) return listOf("Patchs à configurer")
    // Both a blank pin and the text "null" count as "no pin".
    val version = profile.optString("version_pin").takeIf(String::isNotBlank)?.takeIf { it != "null" } ?: "dernière compatible"
    // Counts the selection entries without checking for duplicates.
    val patches = profile.optJSONArray("selection")?.length() ?: 0
    return listOf("Version cible : $version", "$patches patch(s) sélectionné(s)")
  }

  private fun compare(previous: JSONObject?, next: JSONObject?): List<String> {
    if (previous == null && next == null) return emptyList()
    if (previous == null) return listOf("Configuration de patch ajoutée") + recipeSummary(next)
    if (next == null) return listOf("Configuration de patch retirée")
    val lines = mutableListOf<String>()
    // Selections are compared as sets, so reordering patches counts as no change.
    val oldPatches = previous.optJSONArray("selection")?.strings()?.toSet().orEmpty()
    val newPatches = next.optJSONArray("selection")?.strings()?.toSet().orEmpty()
    (newPatches - oldPatches).sorted().forEach { lines += "Patch ajouté : $it" }
    (oldPatches - newPatches).sorted().forEach { lines += "Patch retiré : $it" }
    if (previous.optString("version_pin") != next.optString("version_pin")) {
      lines += "Version cible : ${previous.optString("version_pin", "automatique")} → ${next.optString("version_pin", "automatique")}"
    }
    if (previous.optString("patch_channel") != next.optString("patch_channel")) lines += "Canal de patchs modifié"
    // Sources are compared as serialized arrays, so a new order counts as a change.
    if (previous.optJSONArray("source_ids")?.toString() != next.optJSONArray("source_ids")?.toString()) {
      lines += "Sources de patchs modifiées"
    }
    // Options are compared by sorted keys, so the order of keys doesn't matter.
    if (stable(previous.optJSONObject("options")) != stable(next.optJSONObject("options"))) lines += "Options des patchs modifiées"
    // Values are compared as strings, so `true` and `"true"` are equal.
    listOf("experimental", "auto_new_patches", "auto_patch", "notification_policy").forEach { key ->
      if (previous.optString(key) != next.optString(key)) lines += "Préférence modifiée : $key"
    }
    return lines
  }

  /**
   * Renders `key=value` pairs sorted by key and joined by "|". A null object gives an empty
   * string.
   */
  private fun stable(value: JSONObject?): String =
    value?.keys()?.asSequence()?.sorted()?.joinToString("|") { key -> "$key=${value.opt(key)}" }.orEmpty()
}
