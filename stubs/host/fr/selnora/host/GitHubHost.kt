/*
 * Stand-in for GitHub, which this machine cannot reach: the releases of a repository on
 * api.github.com (`/repos/<owner>/<repo>/releases`, `…/releases/latest`) and their assets on
 * github.com (`/<owner>/<repo>/releases/download/<tag>/<name>`), which redirect to
 * objects.githubusercontent.com as GitHub does. Assets carry their size and `digest`
 * ("sha256:<hex>"). It answers from what was published to it. The app's https addresses and host
 * checks stay as they are: `start()` routes Java's https URLs of GitHub's hosts to it (the URL handler
 * is installed once per JVM; while no GitHubHost runs, they are unknown, as on this machine).
 */
package fr.selnora.host

import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.cert.Certificate
import java.time.Instant
import java.util.function.Function
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

class GitHubHost : Function<URL, URLConnection> {
    private val releases = mutableMapOf<String, MutableList<JSONObject>>()
    private val assets = mutableMapOf<String, ByteArray>()
    /** Every URL asked, in order. */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Publishes a release of [repo] ("owner/name") with one asset; the newest is listed first. */
    @Synchronized fun publish(repo: String, tag: String, name: String, bytes: ByteArray, prerelease: Boolean = false, body: String = ""): JSONObject {
        val id = assets.size + 1
        assets["$id"] = bytes
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val release = JSONObject().put("tag_name", tag).put("name", tag).put("draft", false).put("prerelease", prerelease)
            .put("html_url", "https://github.com/$repo/releases/tag/$tag").put("published_at", Instant.now().toString()).put("body", body)
            .put("assets", JSONArray().put(JSONObject().put("id", id).put("name", name).put("size", bytes.size).put("digest", "sha256:$digest")
                .put("content_type", "application/vnd.android.package-archive")
                .put("browser_download_url", "https://github.com/$repo/releases/download/$tag/$name")))
        releases.getOrPut(repo) { mutableListOf() }.add(0, release)
        return release
    }

    fun start(): GitHubHost {
        synchronized(System.getProperties()) {
            if (System.getProperty(INSTALLED) == null) {
                // Other hosts (the server's download site) keep Java's own handler, which this URL holds.
                val java = URL("https://localhost/")
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler(java) else null }
                System.setProperty(INSTALLED, "true")
            }
            System.getProperties()[KEY] = this
        }
        return this
    }

    fun stop() { System.getProperties().remove(KEY) }

    override fun apply(url: URL): URLConnection = Exchange(url)

    /** Status, body and redirection for a GET of [url]. */
    @Synchronized private fun serve(url: URL): Triple<Int, ByteArray, String?> {
        received += url.toString()
        val path = url.path.trim('/').split('/')
        fun json(value: Any) = Triple(200, value.toString().toByteArray(), null)
        val missing = Triple(404, """{"message":"Not Found"}""".toByteArray(), null)
        return when (url.host) {
            "api.github.com" -> {
                if (path.size < 4 || path[0] != "repos" || path[3] != "releases") return missing
                val list = releases["${path[1]}/${path[2]}"].orEmpty()
                when (path.getOrNull(4)) {
                    null -> json(JSONArray(list))
                    "latest" -> list.firstOrNull { !it.getBoolean("prerelease") }?.let { json(it) } ?: missing
                    else -> missing
                }
            }
            "github.com" -> {
                if (path.size != 6 || path[2] != "releases" || path[3] != "download") return missing
                val asset = releases["${path[0]}/${path[1]}"].orEmpty().firstOrNull { it.getString("tag_name") == path[4] }
                    ?.getJSONArray("assets")?.getJSONObject(0)?.takeIf { it.getString("name") == path[5] } ?: return missing
                Triple(302, ByteArray(0), "https://objects.githubusercontent.com/github-production-release-asset/${asset.getInt("id")}")
            }
            "objects.githubusercontent.com" -> assets[path.last()]?.let { Triple(200, it, null) } ?: missing
            else -> throw UnknownHostException(url.host)
        }
    }

    private inner class Exchange(address: URL) : HttpsURLConnection(address) {
        private var reply: Triple<Int, ByteArray, String?>? = null

        override fun connect() {
            while (reply == null) {
                val answer = serve(url)
                if (answer.third != null && instanceFollowRedirects) url = URL(answer.third) else reply = answer
            }
            connected = true
        }
        private fun answer() = connect().let { reply!! }
        override fun getResponseCode() = answer().first
        override fun getInputStream(): InputStream =
            if (answer().first >= 400) throw FileNotFoundException(url.toString()) else ByteArrayInputStream(answer().second)
        override fun getErrorStream(): InputStream? = reply?.takeIf { it.first >= 400 }?.let { ByteArrayInputStream(it.second) }
        override fun getContentLengthLong() = answer().second.size.toLong()
        override fun getHeaderField(name: String?): String? = if (name.equals("Location", true)) answer().third else null
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getCipherSuite() = "TLS_AES_128_GCM_SHA256"
        override fun getLocalCertificates(): Array<Certificate>? = null
        override fun getServerCertificates(): Array<Certificate> = emptyArray()
    }

    /** Hands GitHub's https URLs to the running GitHubHost, whichever class loader made it, and others to Java's handler. */
    private class Handler(private val java: URL) : URLStreamHandler() {
        @Suppress("UNCHECKED_CAST")
        override fun openConnection(u: URL): URLConnection =
            if (u.host !in listOf("api.github.com", "github.com", "objects.githubusercontent.com")) URL(java, u.toExternalForm()).openConnection()
            else (System.getProperties()[KEY] as? Function<URL, URLConnection>)?.apply(u) ?: throw UnknownHostException(u.host)
    }

    private companion object {
        const val KEY = "fr.selnora.host.github"
        const val INSTALLED = "fr.selnora.host.github.installed"
    }
}
