package fr.selnora.atelier

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import fr.selnora.host.AtelierPhone
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ApplicationsScreenTest {
    @get:Rule val folder = TemporaryFolder()
    private val phone = AtelierPhone()
    private val server get() = phone.server
    private val main get() = phone.activity as MainActivity
    private val reddit = "com.reddit.frontpage"
    private val youtube = "com.google.android.youtube"

    @After fun close() = phone.close()

    /** The phone paired with the stand-in (with [profiles] already configured there), on the Applications screen after a sync. */
    private fun open(vararg profiles: Pair<String, JSONObject>) {
        val relay = Relay(phone.app)
        relay.join(server.pairingCode, server.url)
        profiles.forEach { (pkg, body) -> relay.request("/api/profiles/$pkg", "PUT", body) }
        phone.start()
        phone.op("session.open")
        refresh()
    }

    /**
     * Lets the phone work, laying out what changed in place: Compose lays out such changes when the
     * window draws, which Robolectric does not do, so the pass the draw would run is asked here.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun settle(millis: Long = 150) {
        val end = System.currentTimeMillis() + millis
        do {
            phone.settle(25)
            windows().flatMap(::compose).forEach { it.measureAndLayoutForTest() }
        } while (System.currentTimeMillis() < end)
        phone.settle(25)
    }

    private fun refresh() {
        runBlocking { main.refreshAll(force = true) }
        settle()
    }

    private fun visible(id: String) = phone.control(id)?.optBoolean("visible") == true

    /** Acts as the user, then waits (at most 5 s) until [done]. */
    private fun act(id: String, action: String = "click", value: Any? = null, done: () -> Boolean = { true }) {
        assertTrue("$id : ${phone.state()}", phone.act(id, action, value).optBoolean("ok"))
        val end = System.currentTimeMillis() + 5_000
        do settle(50) while (!done() && System.currentTimeMillis() < end)
        assertTrue("après $id", done())
    }

    @Test
    fun theListIsSearchedFilteredSelectedFavouredHiddenAndShownAgain() {
        open()
        assertTrue(visible("$reddit/app.select") && visible("$youtube/app.select"))
        act("applications.search", "text", "tube") { !visible("$reddit/app.select") }
        assertTrue(visible("$youtube/app.select"))
        act("applications.search.clear") { visible("$reddit/app.select") }
        // The favourite is kept and sent to the server; the filter lists favourites only.
        act("$reddit/app.favorite") { server.appPreferences.optJSONObject(reddit)?.optBoolean("favorite") == true }
        act("applications.filter.favorites") { !visible("$youtube/app.select") }
        act("applications.filter.all") { visible("$youtube/app.select") }
        // Selecting an app not configured yet opens its configuration; the selection is kept.
        act("$reddit/app.select") { visible("appconfiguration.button.026") }
        assertEquals("[\"$reddit\"]", main.relay.vault.get("selected_applications"))
        act("appconfiguration.textbutton.025") { !visible("appconfiguration.button.026") }
        // The details hold "Masquer cette application": hidden, the app leaves the list and the selection.
        act("$reddit/app.expand") { visible("$reddit/mainactivity.textbutton.015") }
        act("$reddit/mainactivity.textbutton.015") { !visible("$reddit/app.select") }
        assertEquals("[]", main.relay.vault.get("selected_applications"))
        act("applications.hidden") { visible("hidden.show.$reddit") }
        act("hidden.show.$reddit") { !visible("hidden.show.$reddit") }
        act("hidden.close") { visible("$reddit/app.select") }
        assertTrue(server.appPreferences.getJSONObject(reddit).has("hidden"))
        assertFalse(server.appPreferences.getJSONObject(reddit).getBoolean("hidden"))
    }

    @Test
    fun anAppIsConfiguredVersionThenPatchesCheckedSavedAsDraftAndAdded() {
        open()
        act("$youtube/app.edit") { visible("19.47.53/appconfiguration.radiobutton.024") }
        assertTrue(server.received.contains("GET /api/catalog/$youtube/versions"))
        // The development channel brings 20.14.43, shown once experimental versions are allowed.
        act("appconfiguration.switch.021", "set", true) { !visible("appconfiguration.button.026") || phone.control("appconfiguration.switch.021")!!.optBoolean("value") }
        phone.settle(300)
        assertFalse(visible("20.14.43/appconfiguration.radiobutton.024"))
        act("appconfiguration.switch.022", "set", true) { visible("20.14.43/appconfiguration.radiobutton.024") }
        act("20.14.43/appconfiguration.radiobutton.024")
        act("appconfiguration.button.026") { visible("patch.select.hide-ads") }
        // Step 2: the defaults are chosen; the search narrows the list; options go in as JSON.
        assertEquals(true, phone.control("patch.select.background-play")!!.opt("value"))
        act("appconfiguration.outlinedtextfield.002", "text", "thème") { !visible("patch.select.hide-ads") }
        act("patch.select.custom-theme")
        // An option typed in, then set back to its default, shows the default again.
        act("patch.custom-theme.options") { visible("patch.custom-theme.option.name") }
        act("patch.custom-theme.option.name", "text", "Mon thème")
        fun typed(): List<String> {
            fun walk(node: SemanticsNode): List<String> = listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) + node.children.flatMap(::walk)
            return windows().flatMap(::compose).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        }
        act("patch.custom-theme.option.name.reset") { "Atelier" in typed() && "Mon thème" !in typed() }
        act("appconfiguration.textbutton.013") { visible("appconfiguration.outlinedtextfield.014") }
        // Malformed options stay in the dialog, with the parser's message, and nothing is sent.
        act("appconfiguration.outlinedtextfield.014", "text", "{\"custom-theme\":")
        act("appconfiguration.button.016") { texts().any { it.startsWith("End of input") } }
        assertFalse(server.received.contains("POST /api/catalog/$youtube/compatibility"))
        act("appconfiguration.outlinedtextfield.014", "text", "{\"custom-theme\":{\"accent\":\"#43a047\"}}")
        // Background play does not declare 20.14.43: the check refuses the draft.
        act("appconfiguration.button.016") { main.profileError.value.isNotEmpty() }
        assertEquals("Cette version n’est pas compatible avec tous les patchs choisis.", main.profileError.value)
        act("appconfiguration.outlinedtextfield.002", "text", "") { visible("patch.select.background-play") }
        act("patch.select.background-play")
        act("appconfiguration.button.016") { main.editing.value.isEmpty() }
        val draft = JSONObject(main.relay.vault.get("application_drafts")).getJSONObject(youtube)
        assertEquals("20.14.43", draft.getString("version_pin"))
        assertEquals("[\"$youtube\"]", main.relay.vault.get("selected_applications"))
        // Added: the batch carries the profile to the server, drafts and selection are emptied.
        act("applications.submit") { server.profiles.containsKey(youtube) }
        val profile = server.profiles.getValue(youtube)
        assertEquals(listOf("custom-theme", "hide-ads"), profile.getJSONArray("selection").strings())
        assertEquals("#43a047", profile.getJSONObject("options").getJSONObject("custom-theme").getString("accent"))
        assertEquals("dev", profile.getString("patch_channel"))
        assertTrue(profile.getBoolean("experimental"))
        assertEquals(1, server.batches.size)
        assertEquals("{}", main.relay.vault.get("application_drafts"))
    }

    @Test
    fun automaticPreparationAndAskingFirstAreSwitched() {
        open(reddit to JSONObject().put("selection", JSONArray().put("hide-ads")))
        act("$reddit/app.auto") { server.profiles.getValue(reddit).getInt("auto_patch") == 0 }
        act("$reddit/app.auto") { main.status.value == "Automatique activé · recherche de mise à jour lancée." }
        assertEquals(1, server.profiles.getValue(reddit).getInt("auto_patch"))
        assertEquals(2, server.received.count { it == "POST /api/profiles/$reddit/automatic" })
        // "Demander avant de préparer" changes the profile as a draft for the next batch.
        act("$reddit/app.expand") { visible("$reddit/mainactivity.switch.018") }
        act("$reddit/mainactivity.switch.018", "set", true) { JSONObject(main.relay.vault.get("application_drafts", "{}")).has(reddit) }
        assertEquals("notify_first", JSONObject(main.relay.vault.get("application_drafts")).getJSONObject(reddit).getString("notification_policy"))
        assertTrue("Brouillon · à ajouter au lot" in texts())
        // An app the server has no profile for: the refusal shows.
        act("$youtube/app.auto") { main.profileError.value.isNotEmpty() }
        assertEquals("Serveur HTTP 404 : Profil inconnu : $youtube", main.profileError.value)
    }

    @Test
    fun thePublisherReferenceComesFromTheInstalledAppOrAPickedApk() {
        shadowOf(phone.app.packageManager).installPackage(PackageInfo().apply {
            packageName = reddit
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(testKey.certificate.encoded))) }
        })
        open()
        act("$reddit/app.expand") { visible("$reddit/mainactivity.textbutton.016") }
        act("$reddit/mainactivity.textbutton.016") { visible("publisher.confirm") }
        act("publisher.confirm") { server.publishers.has(reddit) }
        assertEquals(listOf(sha(testKey.certificate.encoded)), server.publishers.getJSONObject(reddit).getJSONArray("certificates").strings())
        assertFalse(visible("$reddit/mainactivity.textbutton.016"))
        // A picked APK: an unsigned file is refused, a signed one gives its publisher's certificate.
        act("$youtube/app.expand") { visible("$youtube/mainactivity.textbutton.017") }
        pick(File(folder.root, "plain.apk").apply { writeBytes(testApk(youtube, 1, "1.0")) })
        assertEquals("Cet APK n’a pas de signature valide.", main.profileError.value)
        pick(testApk(folder.root, youtube, 2, otherKey))
        assertTrue(visible("publisher.confirm"))
        act("publisher.confirm") { server.publishers.has(youtube) }
        assertEquals(listOf(sha(otherKey.certificate.encoded)), server.publishers.getJSONObject(youtube).getJSONArray("certificates").strings())
    }

    /** "Choisir un APK original de référence", then the document picker's answer: [apk]. */
    private fun pick(apk: File) {
        act("$youtube/mainactivity.textbutton.017")
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(apk)))
        settle(500)
    }

    @Test
    fun thePatchStatusAndChangelogOfAnAppShow() {
        open(youtube to JSONObject().put("selection", JSONArray().put("hide-ads").put("background-play")))
        act("$youtube/app.expand") { visible("$youtube/patch.changelog.refresh") }
        val shown = texts()
        assertTrue(shown.toString(), "Patchs : 20.12.46 · Stable" in shown)
        assertTrue("Une version de l’application plus récente que la dernière préparation est disponible." in shown)
        assertTrue(shown.any { it.startsWith("Journal des patchs · Landadex v5.2.0") })
        val fetched = server.received.count { it == "GET /api/catalog" }
        act("$youtube/patch.changelog.refresh") { server.received.count { it == "GET /api/catalog" } == fetched + 1 }
        // A configured app opens its configuration too.
        act("$youtube/app.edit") { visible("appconfiguration.button.026") }
    }
}
