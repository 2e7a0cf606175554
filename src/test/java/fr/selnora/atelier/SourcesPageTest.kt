/*
 * Each test builds a Relay paired with the phone's server, so requests can add sources, profiles
 * or archives before open starts the app on the sources route. The screen is driven through
 * AtelierPhone's controls. until then polls with settle until a condition holds, and fails after a
 * deadline with the server's received requests in the message. Results are read from
 * server.sources, credentials, archived and profiles, the Relay's vault and MainActivity's status.
 * Parts the agent cannot reach are read from Compose semantics in every window, found by
 * reflection through WindowManagerGlobal.
 */
package fr.selnora.atelier

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import fr.selnora.host.AtelierPhone
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The Sources screen driven through the app's test agent, against the server's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3200dp", application = android.app.Application::class)
class SourcesPageTest {
    private val phone = AtelierPhone()
    private val server = phone.server
    /**
     * The Relay joins while the test instance is built, so every test can send requests before
     * open starts the phone.
     */
    private val relay = Relay(phone.app).apply { join(server.pairingCode, server.url) }
    /**
     * A GitHub repository address used as the locator of an added source in several tests.
     */
    private val themes = "https://github.com/atelier-community/themes"

    @After fun close() = phone.close()

    private fun open() {
        phone.start()
        phone.op("session.open")
        phone.navigate("sources")
        // open returns only once the official source's switch exists, that is, once the list has
        // loaded.
        until { phone.control("source.official.enabled") != null }
    }

    private fun until(what: String = "", done: () -> Boolean) {
        // A 15-second deadline. check throws IllegalStateException with the label and everything
        // the server received, so a timeout shows which request never came.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Délai dépassé : $what · ${server.received}" }
            phone.settle(50)
        }
    }

    /**
     * Id of the first server source whose locator equals the given one, or null if there is none.
     */
    private fun added(locator: String) = server.sources.firstOrNull { it.getString("locator") == locator }?.getString("id")

    /** Picks [file] in the document chooser that [button] opened. */
    private fun pick(button: String, file: File) {
        // Unlike SettingsTest's pick, this one does not settle; callers follow it with until.
        phone.act(button)
        val chooser = shadowOf(phone.activity).nextStartedActivityForResult
        shadowOf(phone.activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Reads the current value of MainActivity's status.
     */
    private fun status() = (phone.activity as MainActivity).status.value

    /** What TalkBack reads of the nodes in every window. */
    private fun descriptions(): List<String> {
        // Collects every RootForTest view in a view tree, depth first.
        fun roots(view: View?): List<RootForTest> = if (view is RootForTest) listOf(view) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        // The content descriptions of a node and of all its descendants.
        fun walk(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + node.children.flatMap(::walk)
        // mRoots is private in WindowManagerGlobal and mView is private in each root, so both are
        // read with ReflectionHelpers. This covers dialogs and pop-ups in their own windows as
        // well as the activity. The unmerged tree keeps each node's description separate.
        return ReflectionHelpers.getField<List<Any>>(WindowManagerGlobal.getInstance(), "mRoots").flatMap { roots(ReflectionHelpers.getField<View?>(it, "mView")) }.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    @Test
    fun theAppsOfASourceAreNamedForTalkBackAndTheRestCounted() {
        // Seven packages are given to the first source.
        server.sources[0].put("packages", JSONArray(listOf("com.google.android.youtube", "com.reddit.frontpage", "a.b", "c.d", "e.f", "g.h", "i.j")))
        open()
        // Of seven packages, two are shown by app name, the next three by package name as they
        // stand, and the last two are counted as "2 autres".
        until("pastille") { "Applications : YouTube, Reddit, a.b, c.d, e.f et 2 autres" in descriptions() }
    }

    @Test
    fun addsSourcesByAddressAndByFileAndShowsTheServersRefusal() {
        open()
        // The address field and add button carry generic ids, so they are driven by those ids.
        phone.act("featureui.outlinedtextfield.007", "text", themes)
        phone.act("featureui.button.008")
        until("ajout par adresse") { added(themes)?.let { phone.control("source.$it.enabled") } != null }
        // An address without a scheme is sent as typed, and the server's HTTP 400 refusal is shown
        // under feedback.import.
        phone.act("featureui.outlinedtextfield.007", "text", "github.com/sans-schema")
        phone.act("featureui.button.008")
        until("refus") { phone.control("feedback.import")?.optString("value") == "Serveur HTTP 400 : Adresse de source invalide : github.com/sans-schema" }

        // A list of addresses: one "owner/repo" line, one address the server refuses.
        pick("featureui.outlinedbutton.009", File(phone.app.cacheDir, "sources.txt").apply { writeText("atelier-community/fonts\nVoir https://example.org.\n") })
        until("liste") { status() == "1 source ajoutée depuis le fichier · 1 refusée" }
        assertTrue(added("https://github.com/atelier-community/fonts") != null)

        // A bundle archive is sent whole.
        val bundle = File(phone.app.cacheDir, "extra.mpp").apply { ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("patches.json")); it.write("[]".toByteArray()) } }
        pick("featureui.outlinedbutton.009", bundle)
        until("bundle") { status() == "Bundle importé. Extraction isolée en cours." }
        // The server keeps the upload under a locator starting with "upload:" and names it after
        // the file.
        assertTrue(server.sources.any { it.getString("locator").startsWith("upload:") && it.getString("name") == "extra.mpp" })
    }

    @Test
    fun switchesTokenCleanupAndRestoreOfASource() {
        // The source is added on the server before open, so it is already in the list when the
        // screen loads.
        relay.request("/api/sources", "POST", JSONObject().put("locator", themes))
        val id = added(themes)!!
        open()
        until { phone.control("source.$id.enabled") != null }
        phone.act("source.$id.enabled", "set", false)
        phone.act("source.$id.prerelease", "set", true)
        val source = server.sources.first { it.getString("id") == id }
        // The server stores both switches as ints, 0 and 1.
        until("interrupteurs") { source.getInt("enabled") == 0 && source.getInt("prerelease") == 1 }
        assertEquals(false, phone.control("source.$id.enabled")!!.getBoolean("checked"))

        phone.act("source.$id.credential.open")
        // The token is typed with spaces around it and is stored trimmed, both on the server and
        // in the Relay's vault under source_token_<id>.
        phone.act("source.$id.credential.token", "text", " ghp_lecture ")
        phone.act("source.$id.credential.save")
        until("jeton") { server.credentials[id] == "ghp_lecture" && relay.vault.get("source_token_$id") == "ghp_lecture" }
        phone.act("source.$id.credential.test")
        // Testing the token sends a POST to the source's credential/test endpoint, which shows up
        // in server.received.
        until("test") { "POST /api/sources/$id/credential/test" in server.received }
        phone.act("source.$id.credential.remove")
        // Removal clears the token on both sides; vault.get then returns an empty string.
        until("retrait") { id !in server.credentials && relay.vault.get("source_token_$id").isEmpty() }
        phone.act("source.$id.credential.close")

        // Cleanup proposes the sources no profile uses, all checked; they are archived, then restored.
        phone.act("sources.cleanup.open")
        until("nettoyage") { phone.control("sources.cleanup.$id")?.optBoolean("checked") == true }
        phone.act("sources.cleanup.confirm")
        // An archived source is gone from the main list, and its enabled control no longer exists.
        until("archivage") { server.archived.any { it.getString("id") == id } && phone.control("source.$id.enabled") == null }
        phone.act("sources.archived.open")
        phone.act("sources.archived.restore.$id")
        // Restoring puts the source back among the server's sources and removes its restore
        // button.
        until("restauration") { server.sources.any { it.getString("id") == id } && phone.control("sources.archived.restore.$id") == null }
    }

    @Test
    fun serverSyncSwitchAndSyncNow() {
        // A profile uses a source that this phone archived: the server counts it missing here.
        relay.request("/api/sources", "POST", JSONObject().put("locator", themes))
        val id = added(themes)!!
        relay.request("/api/profiles/com.google.android.youtube", "PUT", JSONObject().put("selection", JSONArray()).put("source_ids", JSONArray().put(id)))
        relay.request("/api/sources/archive", "POST", JSONObject().put("ids", JSONArray().put(id)))
        // Automatic sync starts off on the server, so its switch must show unchecked once it is
        // enabled.
        server.sourceSync = false
        open()
        until { phone.control("sources.sync.auto")?.optBoolean("enabled") == true }
        assertEquals(false, phone.control("sources.sync.auto")!!.getBoolean("checked"))
        // Syncing now brings the archived source back into the list.
        phone.act("sources.sync.now")
        until("synchronisation") { server.sources.any { it.getString("id") == id } && phone.control("source.$id.enabled") != null }
        // Turning the switch on sets server.sourceSync, and the switch then reads checked.
        phone.act("sources.sync.auto", "set", true)
        until("ajout automatique") { server.sourceSync && phone.control("sources.sync.auto")!!.getBoolean("checked") }
    }

    @Test
    fun importsAnExportedSelectionAfterItsPreview() {
        open()
        // A Landadex export: the official bundle, and a bundle of a source the phone does not have yet.
        val export = JSONObject()
            .put("settings", JSONObject().put("patchSources", JSONArray().put(themes)))
            .put("selections", JSONObject().put("bundles", JSONArray()
                .put(JSONObject().put("bundleName", "Landadex").put("bundleSource", "api")
                    .put("selections", JSONObject().put("com.google.android.youtube", JSONArray().put("hide-ads"))))
                .put(JSONObject().put("bundleName", "Thèmes").put("bundleSource", themes)
                    .put("selections", JSONObject().put("com.google.android.youtube", JSONArray().put("amoled")))
                    .put("options", JSONObject().put("com.google.android.youtube", JSONObject().put("amoled", JSONObject().put("level", "2")))))))
        // The import button opens the picker, and the export file is answered from the cache
        // folder.
        pick("featureui.outlinedbutton.010", File(phone.app.cacheDir, "export.json").apply { writeText(export.toString()) })
        // Confirm exists only once the preview is shown.
        until("aperçu") { phone.control("sources.import.confirm") != null }
        phone.act("sources.import.confirm")
        // The import ends when its pending entry is cleared, which follows the profiles sent.
        until("import") { server.profiles["com.google.android.youtube"] != null && relay.vault.get("pending_import").isEmpty() }
        val id = added(themes)!!
        val profile = server.profiles.getValue("com.google.android.youtube")
        // The patch from the new source is prefixed with that source's server id and "::", while
        // the api bundle's patch keeps its bare name.
        assertEquals(listOf("$id::amoled", "hide-ads"), profile.getJSONArray("selection").strings())
        // The option is stored under the same prefixed key, and getInt reads its level as 2.
        assertEquals(2, profile.getJSONObject("options").getJSONObject("$id::amoled").getInt("level"))
    }

    @Test
    fun savesAppliesAndDeletesTheUsersBundle() {
        // The selection and its draft, as the Applications screen keeps them.
        val youtube = "com.google.android.youtube"
        relay.vault.set("selected_applications", JSONArray().put(youtube).toString())
        relay.vault.set("application_drafts", JSONObject().put(youtube, JSONObject().put("selection", JSONArray().put("hide-ads"))).toString())
        open()
        phone.act("userbundles.button.001")
        // A name made only of spaces is refused with the feedback asking for a name.
        phone.act("userbundles.name", "text", "   ")
        phone.act("userbundles.save")
        until("nom vide") { phone.control("feedback.bundle")?.optString("value") == "Donnez un nom au bundle." }
        // The name is stored trimmed, as "Vidéo".
        phone.act("userbundles.name", "text", " Vidéo ")
        phone.act("userbundles.save")
        until("enregistrement") { UserApplicationBundles.load(relay.vault).size == 1 }
        val bundle = UserApplicationBundles.load(relay.vault).single()
        assertEquals("Vidéo", bundle.getString("name"))
        // The bundle copies each application's draft profile, here the single hide-ads selection.
        assertEquals(listOf("hide-ads"), bundle.getJSONArray("apps").getJSONObject(0).getJSONObject("profile").getJSONArray("selection").strings())
        // Controls inside a saved bundle's card are addressed as "bundle.<id>/" followed by the
        // control id.
        val scope = "bundle.${bundle.getString("id")}"

        // Applying selects the bundle's applications with their recipes, on the Applications screen.
        relay.vault.set("selected_applications", "[]")
        relay.vault.set("application_drafts", "{}")
        // Applying switches the route to applications and writes back both the selection and the
        // bundle's draft.
        phone.act("$scope/userbundles.textbutton.003")
        assertEquals("applications", phone.state().getString("route"))
        assertEquals("[\"$youtube\"]", relay.vault.get("selected_applications"))
        assertEquals(listOf("hide-ads"), JSONObject(relay.vault.get("application_drafts")).getJSONObject(youtube).getJSONArray("selection").strings())

        phone.navigate("sources")
        // Back on sources, the test waits until the bundle's delete button is there.
        until { phone.control("$scope/userbundles.textbutton.005") != null }
        // Deleting asks first.
        phone.act("$scope/userbundles.textbutton.005")
        // The first tap only asks; the bundle is removed after userbundles.delete confirms.
        assertEquals(1, UserApplicationBundles.load(relay.vault).size)
        phone.act("userbundles.delete")
        assertTrue(UserApplicationBundles.load(relay.vault).isEmpty())
    }

    @Test
    fun theTabsAboveSourcesOpenOriginalsAndBack() {
        open()
        // The tabs are plain Material buttons, not agent controls: they are tapped through the window's semantics.
        fun tap(label: String) {
            // Finds the first ViewRootForTest under the decor view, depth first.
            fun find(view: android.view.View): android.view.View? = if (view is androidx.compose.ui.platform.ViewRootForTest) view
                else (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            // A node followed by all its descendants, in tree order.
            fun nodes(n: androidx.compose.ui.semantics.SemanticsNode): List<androidx.compose.ui.semantics.SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)
            val root = (find(phone.activity.window.decorView) as androidx.compose.ui.platform.ViewRootForTest).semanticsOwner.rootSemanticsNode
            // Takes the first node that shows exactly the label as text and has a click action,
            // then invokes that action. first throws if no such node exists.
            nodes(root).first { n -> n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.any { it.text == label } && androidx.compose.ui.semantics.SemanticsActions.OnClick in n.config }
                .config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
            // settle lets the navigation finish before the route is read.
            phone.settle()
        }
        tap("Originaux")
        assertEquals("originals", phone.state().getString("route"))
        tap("Sources")
        assertEquals("sources", phone.state().getString("route"))
    }
}
