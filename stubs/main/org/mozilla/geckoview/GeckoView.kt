/*
 * Stand-in for GeckoView (Mozilla's browser engine for Android), which no registry here serves.
 * Only the members that OriginalBrowserActivity and ExternalResponseImport call. It renders
 * nothing: a session loads the page's URL over HTTP(S) with the JDK's client, keeps the pages it
 * loaded for goBack, and hands a response that is a download (an attachment, or a type that is not
 * a page or an image) to the session's ContentDelegate.onExternalResponse on the main thread, as
 * GeckoView does. It blocks no content; its extension controller keeps in memory what it is asked
 * to install, from any path.
 */
package org.mozilla.geckoview

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.TreeMap
import kotlin.concurrent.thread

class GeckoRuntime private constructor(val settings: GeckoRuntimeSettings) {
    val webExtensionController = WebExtensionController()

    companion object {
        @JvmStatic fun create(context: Context, settings: GeckoRuntimeSettings) = GeckoRuntime(settings)
    }
}

class GeckoRuntimeSettings private constructor() {
    class Builder {
        fun consoleOutput(enabled: Boolean) = this
        fun aboutConfigEnabled(enabled: Boolean) = this
        fun extensionsProcessEnabled(enabled: Boolean) = this
        fun contentBlocking(settings: ContentBlocking.Settings) = this
        fun build() = GeckoRuntimeSettings()
    }
}

class ContentBlocking {
    class Settings private constructor() {
        class Builder {
            fun antiTracking(categories: Int) = this
            fun enhancedTrackingProtectionLevel(level: Int) = this
            fun safeBrowsing(categories: Int) = this
            fun cookieBehavior(behavior: Int) = this
            fun build() = Settings()
        }
    }
}

class GeckoSessionSettings private constructor(val userAgentMode: Int) {
    class Builder {
        private var mode = USER_AGENT_MODE_MOBILE
        fun userAgentMode(mode: Int) = apply { this.mode = mode }
        fun build() = GeckoSessionSettings(mode)
    }

    companion object {
        const val USER_AGENT_MODE_MOBILE = 0
    }
}

/** The value or the error of an engine call; this stand-in's calls end at once. */
class GeckoResult<T> internal constructor(private val value: T?, private val error: Throwable? = null) {
    fun accept(onValue: (T?) -> Unit, onError: (Throwable) -> Unit) {
        if (error != null) onError(error) else onValue(value)
    }
}

class WebExtension internal constructor(val id: String, val isBuiltIn: Boolean, val metaData: MetaData) {
    class MetaData internal constructor(val version: String)
}

class WebExtensionController internal constructor() {
    interface PromptDelegate

    var promptDelegate: PromptDelegate? = null
    private val installed = mutableListOf<WebExtension>()

    fun list(): GeckoResult<List<WebExtension>> = GeckoResult(installed.toList())

    fun install(uri: String): GeckoResult<WebExtension> {
        val name = Uri.parse(uri).lastPathSegment ?: uri
        return GeckoResult(WebExtension(name, false, WebExtension.MetaData("1.0")).also { installed += it })
    }

    fun uninstall(extension: WebExtension): GeckoResult<Void> = GeckoResult<Void>(null).also { installed -= extension }
}

/** A response that the engine does not show: [body] is left for the delegate to read. */
class WebResponse internal constructor(val uri: String, val headers: Map<String, String>, val body: InputStream?)

class GeckoSession(private val settings: GeckoSessionSettings = GeckoSessionSettings.Builder().build()) {
    interface ContentDelegate {
        fun onExternalResponse(session: GeckoSession, response: WebResponse) {}
    }

    interface NavigationDelegate {
        fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {}
    }

    var contentDelegate: ContentDelegate? = null
    var navigationDelegate: NavigationDelegate? = null
    private var runtime: GeckoRuntime? = null
    private val history = mutableListOf<String>()
    private val main = Handler(Looper.getMainLooper())

    fun open(runtime: GeckoRuntime) { this.runtime = runtime }

    fun close() { runtime = null }

    fun goBack() {
        if (history.size < 2) return
        history.removeAt(history.lastIndex)
        loadUri(history.removeAt(history.lastIndex))
    }

    /** Loads [uri] off the main thread; a page that cannot be reached shows nothing. */
    fun loadUri(uri: String) {
        checkNotNull(runtime) { "Session fermée" }
        val agent = if (settings.userAgentMode == GeckoSessionSettings.USER_AGENT_MODE_MOBILE) "Android 14; Mobile" else "Android 14"
        thread(isDaemon = true, name = "gecko-load") {
            val response = runCatching {
                HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(HttpRequest.newBuilder(URI(uri)).header("User-Agent", "Mozilla/5.0 ($agent; rv:128.0) Gecko/128.0 Firefox/128.0").build(), HttpResponse.BodyHandlers.ofInputStream())
            }.getOrNull() ?: return@thread
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            response.headers().map().forEach { (name, values) -> headers[name] = values.joinToString(", ") }
            val type = headers["Content-Type"].orEmpty()
            val page = !headers["Content-Disposition"].orEmpty().startsWith("attachment", true) &&
                (type.isEmpty() || type.startsWith("text/") || type.startsWith("image/") || type.startsWith("application/xhtml"))
            if (page) response.body().close()
            main.post {
                if (runtime == null) return@post
                if (page) {
                    history += response.uri().toString()
                    navigationDelegate?.onCanGoBack(this, history.size > 1)
                } else {
                    contentDelegate?.onExternalResponse(this, WebResponse(response.uri().toString(), headers, response.body()))
                }
            }
        }
    }
}

/** The view a session draws into; this stand-in draws nothing. */
class GeckoView(context: Context) : View(context) {
    private var session: GeckoSession? = null

    fun setSession(session: GeckoSession) { this.session = session }
}
