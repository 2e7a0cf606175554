/*
 * Checks two things. The first is selectionImport, which turns an exported text into per-package
 * selections filtered by a catalog. The second is UserApplicationBundles, which saves named groups
 * of packages in a Vault and keeps a history of their revisions. Imports are checked for accepted
 * sources, accepted patches, option values and refusal messages. Bundles are checked for the
 * changes each revision records, the limit on kept revisions, blank names and deletion.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rules of the selections imported from Landadex exports and of the user's own bundles. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImportRulesTest {
    /**
     * hide-ads has a null compatiblePackages and is accepted for YouTube below, so a null list
     * limits no package; reddit-only names only the Reddit package and is refused for YouTube.
     */
    private val catalog = JSONObject().put("patches", JSONArray()
        .put(JSONObject().put("name", "hide-ads").put("compatiblePackages", JSONObject.NULL))
        .put(JSONObject().put("name", "reddit-only").put("compatiblePackages", JSONArray().put(JSONObject().put("packageName", "com.reddit.frontpage")))))

    /**
     * An export bundle with one source and one YouTube selection; patch names are passed as given,
     * duplicates included.
     */
    private fun bundle(source: String, vararg patches: String) = JSONObject().put("bundleSource", source)
        .put("selections", JSONObject().put("com.google.android.youtube", JSONArray(patches.toList())))

    @Test
    fun selectionImportTakesOnlyOfficialPatchesTheCatalogOffersForTheApp() {
        // The second entry has options but no selections. The duplicated hide-ads comes back once,
        // and YouTube is the only key.
        val imported = selectionImport(JSONObject().put("bundles", JSONArray().put(bundle("https://github.com/LandadexApp/landadex-patches", "hide-ads", "hide-ads"))
            .put(JSONObject().put("options", JSONObject()))).toString(), catalog)
        assertEquals(listOf("com.google.android.youtube"), imported.keys.toList())
        assertEquals(listOf("hide-ads"), imported.getValue("com.google.android.youtube").getJSONArray("selection").strings())
        // A bare list takes, for each application, the enabled patches the catalog offers it.
        val bare = JSONArray().put(JSONObject().put("patches", JSONObject()
            .put("hide-ads", JSONObject().put("enabled", true).put("options", JSONObject().put("level", 2)))
            .put("reddit-only", JSONObject().put("enabled", true))))
        // Both enabled patches reach com.reddit.frontpage: hide-ads because its compatibility list
        // is null, reddit-only because it names that package.
        assertEquals(listOf("hide-ads", "reddit-only"), selectionImport(bare.toString(), catalog).getValue("com.reddit.frontpage").getJSONArray("selection").strings())

        // Option texts stay as typed; only whole JSON values are read as such.
        val options = JSONObject().put("com.google.android.youtube", JSONObject().put("hide-ads", JSONObject().put("label", "Mon thème").put("empty", "").put("level", "42")))
        // An empty bundleSource is accepted, unlike the foreign link refused below.
        val chosen = selectionImport(bundle("", "hide-ads").put("options", options).toString(), catalog).getValue("com.google.android.youtube").getJSONObject("options").getJSONObject("hide-ads")
        // The text "42" comes back as the number 42, while "Mon thème" and the empty string stay
        // strings.
        assertEquals(listOf<Any>("Mon thème", "", 42), listOf(chosen.get("label"), chosen.get("empty"), chosen.get("level")))

        fun refused(text: String) = assertThrows(IllegalStateException::class.java) { selectionImport(text, catalog) }.message
        assertEquals("Source autre que Landadex officiel : import non effectué.", refused(bundle("https://github.com/autre/patches", "hide-ads").toString()))
        assertEquals("Patch retiré, renommé ou non officiel : reddit-only", refused(bundle("", "reddit-only").toString()))
        // An array of two empty objects is refused with the bundle-only message.
        assertEquals("Importez uniquement le bundle officiel Landadex.", refused(JSONArray().put(JSONObject()).put(JSONObject()).toString()))
        // A bundle whose YouTube list is empty yields no selection, so the import is refused.
        assertEquals("Aucune sélection compatible trouvée", refused(bundle("").toString()))
    }

    @Test
    fun bundleHistoryRecordsWhatChangedAndKeepsTwentyRevisions() {
        val vault = Vault(ApplicationProvider.getApplicationContext<Context>())
        val profiles = mutableMapOf("a" to JSONObject().put("selection", JSONArray().put("x")).put("version_pin", "1.0"), "b" to JSONObject())
        // A null id creates a bundle. The name has spaces around it and the package list repeats
        // a. The first revision records, for a, its addition, its version pin and its one selected
        // patch.
        val first = UserApplicationBundles.upsert(vault, null, " Mes apps ", listOf("a", "b", "a"), mapOf("a" to "Appli A"), profiles::get)
        assertEquals(listOf("Application ajoutée au bundle", "Version cible : 1.0", "1 patch(s) sélectionné(s)"),
            first.getJSONArray("history").getJSONObject(0).getJSONArray("applications").getJSONObject(0).getJSONArray("changes").strings())
        profiles["a"] = JSONObject().put("selection", JSONArray().put("y")).put("version_pin", "2.0")
        // Twenty updates with the same id make 21 revisions in all. Twenty are kept, and the
        // creation is the one dropped.
        repeat(20) { UserApplicationBundles.upsert(vault, first.getString("id"), "Mes apps", listOf("a"), emptyMap(), profiles::get) }
        val saved = UserApplicationBundles.load(vault).single()
        val history = saved.getJSONArray("history")
        assertEquals(20, history.length())
        // The oldest kept revision is the first update: b removed, a's recipe changed.
        val changes = history.getJSONObject(0).getJSONArray("applications").objects().associate { it.getString("package") to it.getJSONArray("changes").strings() }
        assertEquals(listOf("Application retirée du bundle"), changes["b"])
        // Changes list the added patches, then the removed ones, then the version written as old →
        // new.
        assertEquals(listOf("Patch ajouté : y", "Patch retiré : x", "Version cible : 1.0 → 2.0"), changes["a"])
        // A name made only of spaces throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { UserApplicationBundles.upsert(vault, null, "  ", listOf("a"), emptyMap(), profiles::get) }
        // Deleting by id leaves the vault with no bundles.
        UserApplicationBundles.delete(vault, saved.getString("id"))
        assertEquals(0, UserApplicationBundles.load(vault).size)
    }
}
