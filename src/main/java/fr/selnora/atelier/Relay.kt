package fr.selnora.atelier

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import fr.selnora.shared.Journal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the app's own server. The address and the token come from the vault (`server`,
 * `token`), set when the phone is paired; every call is blocking and runs on the caller's thread.
 * An HTTP error becomes a [RelayHttpException] carrying the status.
 */
class Relay(val ctx: Context) {
    val vault = Vault(ctx)

    /** The server's address, without a trailing slash. */
    val base: String get() = vault.credentials().first.trimEnd('/')

    /** Sends [body] as JSON and returns the reply's text. */
    fun request(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true): String =
        String(exchange(path, method, body?.toString()?.toByteArray(), "application/json", auth))

    /** Pairs this phone with [server] using the pairing [token], then stores the session. */
    fun join(token: String, server: String) {
        val address = server.trim().trimEnd('/')
        require(address.startsWith("https://") || address.startsWith("http://")) { "Adresse du serveur invalide." }
        val body = JSONObject().put("token", token).put("name", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("sdk", Build.VERSION.SDK_INT).put("abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
        val reply = JSONObject(String(exchange("/api/devices/join", "POST", body.toString().toByteArray(), "application/json", false, address)))
        vault.setSession(address, reply.optString("token").ifEmpty { token }, reply.getString("device_id"))
    }

    /** A line of the app's own journal. */
    fun log(message: String) = Journal.record("info", "relay_log", message)

    /** Adds a patch source from what the user typed; the server reads the repository or JSON address. */
    fun submitSource(details: String, kind: SourceInputKind): String = when (kind) {
        SourceInputKind.URL -> request("/api/sources", "POST", JSONObject().put("locator", details))
    }

    /** Uploads a patch source file (a list of locators or a bundle archive); returns the reply's text. */
    fun uploadSource(uri: Uri): String =
        String(exchange("/api/sources/upload?name=${encode(uri.lastPathSegment.orEmpty())}", "POST", read(uri), "application/octet-stream"))

    /** Uploads the publisher's original APK of [pkg] [version], which the server verifies. */
    fun uploadOriginal(pkg: String, version: String, uri: Uri) {
        exchange("/api/originals/${encode(pkg)}/${encode(version)}", "POST", read(uri), "application/vnd.android.package-archive")
    }

    fun icon(pkg: String): Bitmap? = exchange("/api/catalog/${encode(pkg)}/icon", "GET", null, null).let {
        BitmapFactory.decodeByteArray(it, 0, it.size)
    }

    private fun read(uri: Uri): ByteArray =
        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Fichier illisible : $uri")

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun exchange(
        path: String,
        method: String,
        body: ByteArray?,
        type: String?,
        auth: Boolean = true,
        server: String = base,
    ): ByteArray {
        val connection = URL(server + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 20_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Accept", "application/json")
            if (auth) connection.setRequestProperty("Authorization", "Bearer ${vault.credentials().second}")
            if (body != null) {
                connection.doOutput = true
                type?.let { connection.setRequestProperty("Content-Type", it) }
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                val text = connection.errorStream?.use { String(it.readBytes()) }.orEmpty()
                val detail = runCatching { JSONObject(text).let { it.optString("error").ifEmpty { it.optString("detail") } } }
                    .getOrNull().orEmpty().ifEmpty { text.take(300) }
                throw RelayHttpException(code, "Serveur HTTP $code : ${detail.ifBlank { connection.responseMessage.orEmpty() }}")
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}

/** How the user gave a patch source. */
enum class SourceInputKind { URL }
