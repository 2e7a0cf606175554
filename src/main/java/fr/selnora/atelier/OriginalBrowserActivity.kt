/*
 * Opens a list of https download pages for one app version in an embedded GeckoView browser and
 * passes any APK-like download to importExternalResponse. onCreate reads the app details and links
 * from the intent and builds a GeckoSession on a runtime shared through the companion. It then
 * waits through whenReady until each bundled extension has been counted as handled before loading
 * the first link. The content delegate filters downloads by file name or content type, and busy
 * and message are Compose state read by the header, which also steps between sites above the
 * GeckoView.
 */
package fr.selnora.atelier

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.mozilla.geckoview.ContentBlocking
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebExtensionController
import org.mozilla.geckoview.WebResponse


/**
 * Embedded GeckoView browser for the original download sites of an app.
 * A downloaded APK (matched by file name or content type) is handed to the
 * import and this activity closes itself.
 */
class OriginalBrowserActivity : ComponentActivity() {
    /**
     * Created in onCreate and used by the delegates, the Compose buttons, onBackPressed and
     * onDestroy; it stays null when onCreate finishes early for missing extras, so the later users
     * check it first.
     */
    private var session: GeckoSession? = null
    /**
     * Mirrors the last onCanGoBack report from the navigation delegate and stays false until a
     * page reports history.
     */
    private var canBack = false
    /**
     * Name and url pairs of the sites to show, in intent order; only https urls survive the filter
     * in onCreate.
     */
    private var links: List<Pair<String, String>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Package and version are required, and with either blank the activity finishes before any
        // session exists. The display name falls back to the package name.
        val packageName = intent.getStringExtra("package").orEmpty()
        val version = intent.getStringExtra("version").orEmpty()
        val appName = intent.getStringExtra("name") ?: packageName
        val abi = intent.getStringExtra("abi").orEmpty()
        val codes = intent.getStringExtra("codes").orEmpty()
        // A links extra that fails to parse yields an empty list, and a missing one parses as an
        // empty array, so the check below closes the activity. Non-https entries are dropped, so
        // an http mirror leaves both the list and the n of the 1/n counter.
        links = runCatching {
            JSONArray(intent.getStringExtra("links") ?: "[]").objects()
                .map { it.optString("name") to it.optString("url") }
        }.getOrDefault(emptyList())
            .filter { it.second.startsWith("https://") }
        if (packageName.isBlank() || version.isBlank() || links.isEmpty()) {
            finish()
            return
        }

        // Held as Compose state so each change recomposes the header; it starts at 0 to match the
        // first link loaded after setup.
        var linkIndex by mutableIntStateOf(0)
        // The State holders are kept beside the delegated vars so that importExternalResponse
        // receives the holders themselves and its updates show in the same header.
        val messageState = mutableStateOf("")
        var message by messageState
        val busyState = mutableStateOf(false)
        var busy by busyState
        session = GeckoSession(
            GeckoSessionSettings.Builder().userAgentMode(GeckoSessionSettings.USER_AGENT_MODE_MOBILE).build(),
        )
        session!!.contentDelegate = object : GeckoSession.ContentDelegate {
            // Called for a response the engine hands out instead of displaying, such as a
            // download. A rejected file only gets a message and has its body stream closed; an
            // accepted one is passed on with the whole response.
            override fun onExternalResponse(session: GeckoSession, response: WebResponse) {
                val fileName = response.fileName()
                val contentType = response.headers.get("Content-Type").orEmpty()
                // Either test is enough: App.XAPK matches ACCEPTED ignoring case, and a name like
                // download.bin still passes if the Content-Type holds the Android package archive
                // type.
                if (!ACCEPTED.containsMatchIn(fileName) &&
                    !contentType.contains("android.package-archive")
                ) {
                    message = "Ce fichier n’est pas un APK : téléchargement ignoré."
                    response.body?.close()
                    return
                }
                // busy disables both site buttons until importExternalResponse clears it.
                busy = true
                message = "Téléchargement de $fileName…"
                // The import runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed first.
                lifecycleScope.launch {
                    importExternalResponse(
                        this@OriginalBrowserActivity, appName,
                        version, fileName, response, messageState, packageName, busyState,
                    )
                }
            }
        }
        session!!.navigationDelegate = object : GeckoSession.NavigationDelegate {
            override fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {
                canBack = canGoBack
            }
        }
        // The session has to be opened on a runtime before it can load, and the first
        // runtime(this) call in the process also starts the extension setup.
        session!!.open(runtime(this))
        message = "Préparation du bloqueur de publicités et des cookies…"
        // whenReady holds the first load until the extension counter reaches zero; runOnUiThread
        // moves the delayed state write and loadUri onto the main thread.
        whenReady {
            runOnUiThread {
                // Opens the first site shortly after the extensions are ready.
                Handler(mainLooper).postDelayed(
                    {
                        message = ""
                        session!!.loadUri(links[0].second)
                    },
                    300,
                )
            }
        }

        setContent {
            AtelierTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
                        Surface(
                            color = MaterialTheme.colorScheme.primaryContainer,
                            tonalElevation = 3.dp,
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            appName,
                                            fontWeight = FontWeight.SemiBold,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                        // With codes blank this reads, for example, Version 1.2 ·
                                        // build non précisé, followed by the abiLabel text.
                                        Text(
                                            "Version $version · ${if (codes.isBlank()) "build non précisé" else "build $codes"} · ${abiLabel(abi)}",
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                    AgentIconButton(
                                        "original.browser.close",
                                        "Fermer le navigateur",
                                        { finish() },
                                        content = OriginalBrowserLabels.closeIcon,
                                    )
                                }
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    AgentOutlinedButton(
                                        "original.browser.previous",
                                        "Site précédent",
                                        {
                                            // The button is enabled only while linkIndex > 0, so
                                            // the decrement never goes below 0; both site buttons
                                            // are also off while busy is set.
                                            linkIndex -= 1
                                            session!!.loadUri(links[linkIndex].second)
                                        },
                                        enabled = linkIndex > 0 && !busy,
                                        contentPadding = PaddingValues(horizontal = 10.dp),
                                        content = OriginalBrowserLabels.previousPageContent,
                                    )
                                    // Shows the site name and a one-based position, so index 0 of
                                    // three links reads name · 1/3.
                                    Text(
                                        "${links[linkIndex].first} · ${linkIndex + 1}/${links.size}",
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                    AgentOutlinedButton(
                                        "original.browser.next",
                                        "Site suivant",
                                        {
                                            // Enabled only below the last index: with three links,
                                            // index 2 disables it, so links[linkIndex] stays in
                                            // range.
                                            linkIndex += 1
                                            session!!.loadUri(links[linkIndex].second)
                                        },
                                        enabled = linkIndex < links.size - 1 && !busy,
                                        contentPadding = PaddingValues(horizontal = 10.dp),
                                        content = OriginalBrowserLabels.nextPageContent,
                                    )
                                }
                                Text(
                                    "Téléchargez la variante $abi${if (codes.isBlank()) "" else " (build $codes)"} : elle sera importée et la page se fermera toute seule.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                                if (message.isNotBlank()) {
                                    Text(
                                        message,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (message.startsWith("Refusé")) {
                                            MaterialTheme.colorScheme.error
                                        } else {
                                            MaterialTheme.colorScheme.onPrimaryContainer
                                        },
                                    )
                                }
                            }
                        }
                        // The factory attaches the session that was already opened, and weight 1f
                        // gives the page all the height left under the header.
                        AndroidView(
                            factory = { ctx -> GeckoView(ctx).apply { setSession(session!!) } },
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }

    /**
     * Prefers the Content-Disposition file name, then the last path segment of the response URI,
     * then original.apk. For example, filename*=UTF-8''my%20app.apk gives my app.apk after
     * Uri.decode, and filename="dl/app.apk" gives app.apk because only the text after the last
     * slash is kept.
     */
    private fun WebResponse.fileName(): String {
        // Tries the capitalized header name and then the lower-case one; a missing header becomes
        // an empty string, in which the regex finds nothing.
        val disposition = headers.get("Content-Disposition") ?: headers.get("content-disposition").orEmpty()
        // Takes the name from filename= or filename*=UTF-8''.
        Regex("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
            .find(disposition)?.groupValues?.get(1)?.let {
                return Uri.decode(it).substringAfterLast('/')
            }
        return Uri.parse(uri).lastPathSegment ?: "original.apk"
    }

    @Deprecated("Back navigates inside the page first")
    override fun onBackPressed() {
        // Goes back in page history while the engine last reported that it can; otherwise the
        // default back handling applies.
        if (session != null && canBack) session!!.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Only the session is closed, while the runtime in the companion outlives the activity and
        // is reused by the next one.
        session?.close()
        super.onDestroy()
    }

    companion object {
        /**
         * One runtime per process, created by the first runtime call and returned by every later
         * call, together with its extension setup.
         */
        private var runtime: GeckoRuntime? = null

        /**
         * Returns the cached runtime at once. Otherwise it creates one with the content blocking
         * settings below, caches it, and then starts installing the bundled extensions through
         * asynchronous result callbacks.
         */
        fun runtime(activity: ComponentActivity): GeckoRuntime {
            runtime?.let { return it }
            return GeckoRuntime.create(
                activity.applicationContext,
                GeckoRuntimeSettings.Builder()
                    .consoleOutput(false)
                    .aboutConfigEnabled(false)
                    .extensionsProcessEnabled(true)
                    .contentBlocking(
                        ContentBlocking.Settings.Builder()
                            .antiTracking(766)
                            .enhancedTrackingProtectionLevel(2)
                            .safeBrowsing(31744)
                            .cookieBehavior(5)
                            .build(),
                    )
                    .build(),
            ).also { runtime = it }.also { runtime ->
                val extensions = runtime.webExtensionController
                extensions.promptDelegate = ExtensionPromptDelegate()
                // The counter is set to the number of bundled extensions before listing, so
                // whenReady callers stay queued until each one has reported through
                // extensionReady.
                pendingExtensions = EXTENSIONS.size
                val context = activity.applicationContext
                // Each entry of EXTENSIONS leads to exactly one extensionReady call: already
                // installed, installed now, install failed, or copy failed. With four bundled
                // files of which three are present, the count falls from 4 to 1, and the fourth
                // install's callback brings it to 0 and runs the queued actions.
                extensions.list().accept({ installed ->
                    val found = installed.orEmpty().associateBy { it.id }
                    for ((file, id) in EXTENSIONS) {
                        val already = found[id]
                        // Only a non-built-in copy with the same id counts as ready, and its
                        // version is merely logged.
                        if (already != null && !already.isBuiltIn) {
                            Log.i("AtelierBrowser", "extension $id ready (${already.metaData?.version})")
                            extensionReady()
                            continue
                        }
                        // A built-in copy is replaced by the bundled one.
                        already?.let { extensions.uninstall(it) }
                        try {
                            // The asset is copied to files/extensions because install takes a URI.
                            // The copy is deleted only after a successful install, so a failed one
                            // leaves the file in place.
                            val dir = File(context.filesDir, "extensions").also { it.mkdirs() }
                            val xpi = dir.resolve(file)
                            context.assets.open("extensions/$file").use { input ->
                                FileOutputStream(xpi).use { input.copyTo(it) }
                            }
                            extensions.install(Uri.fromFile(xpi).toString()).accept({ extension ->
                                Log.i("AtelierBrowser", "extension installed: ${extension?.id} ${extension?.metaData?.version}")
                                xpi.delete()
                                extensionReady()
                            }, { error ->
                                Log.w("AtelierBrowser", "extension $file: $error")
                                extensionReady()
                            })
                        } catch (error: Exception) {
                            Log.w("AtelierBrowser", "extension $file: $error")
                            extensionReady()
                        }
                    }
                }, { error ->
                    Log.w("AtelierBrowser", "extension list: $error")
                    // When listing fails, the counter is zeroed, so the single extensionReady call
                    // drops it to -1 and releases every waiting action without installing
                    // anything.
                    pendingExtensions = 0
                    extensionReady()
                })
            }
        }

        // Pages should not open before the extensions are set up.
        private var pendingExtensions = -1
        /**
         * Actions queued by whenReady. The counter above starts at -1 before any runtime exists,
         * which is why whenReady also checks runtime before running an action directly.
         */
        private val waiting = mutableListOf<() -> Unit>()

        private fun extensionReady() {
            pendingExtensions -= 1
            if (pendingExtensions <= 0) {
                // The queue is copied and cleared before the actions run, so an action that calls
                // whenReady again runs at once instead of changing the list being iterated.
                val callbacks = waiting.toList()
                waiting.clear()
                callbacks.forEach { it() }
            }
        }

        fun whenReady(action: () -> Unit) {
            // When the setup has finished on a reused runtime, this runs the action immediately;
            // during the first setup the counter is positive and the action is queued.
            if (pendingExtensions <= 0 && runtime != null) action() else waiting += action
        }

        /**
         * Maps each asset file name to an extension id; the id is matched against installed
         * extensions so that present ones are not reinstalled.
         */
        private val EXTENSIONS = mapOf(
            "adguard.xpi" to "adguardadblocker@adguard.com",
            "consent-o-matic.xpi" to "gdpr@cavi.au.dk",
            "google-search-fixer.xpi" to "{58c32ac4-0d6c-4d6f-ae2c-96aaf8ffcb66}",
            "chrome-mask.xpi" to "chrome-mask@overengineer.dev",
        )

        /**
         * Matches only the name's final extension, so app.apks passes and app.apk.zip does not.
         */
        private val ACCEPTED = Regex("\\.(apk|apkm|xapk|apks)$", RegexOption.IGNORE_CASE)
    }

}

/** The engine's prompts about the bundled extensions: it asks none, so none is shown. */
class ExtensionPromptDelegate : WebExtensionController.PromptDelegate
