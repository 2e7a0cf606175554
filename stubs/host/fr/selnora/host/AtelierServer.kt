/*
 * Stand-in for the app's own server (the VPS that pairs phones, keeps their settings, profiles and
 * patch sources, and prepares patched APKs for them), which this machine lacks. A small HTTP server
 * on 127.0.0.1 serving every endpoint the app calls: it keeps in memory what it is sent and answers
 * from that state, starting from the catalog in stubs/host/catalog.json. Every call but pairing and
 * configuration claims must carry a Bearer token it issued. Its preparation of a patched APK is a
 * plain stand-in: a job moves one step (queued, running, then ready) after each /api/sync answer,
 * and its result object is the original APK it was given (with the "phone" mode of /api/me, the job
 * is handed to the phone, "local_ready", with that original to patch); without one, the job fails with an error
 * report, and the original that it asks for is the one that the job waits for. It also stands for a download site of
 * originals: a file published on it is served over HTTPS (a certificate made for 127.0.0.1, that
 * [tls] trusts) and listed first among its app's links. Start it alone: see README.md.
 */
package fr.selnora.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AtelierServer(catalogFile: File = File("stubs/host/catalog.json")) {
    private lateinit var http: HttpServer
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"
    val pairingCode: String = hex(4).uppercase()

    // The state, readable by tests.
    private val base = JSONObject(catalogFile.readText())
    private val tokens = mutableMapOf<String, String>()
    val devices = linkedMapOf<String, JSONObject>()
    val settings = JSONObject()
    val sources = base.getJSONArray("sources").objects().toMutableList()
    val archived = mutableListOf<JSONObject>()
    val credentials = mutableMapOf<String, String>()
    var sourceSync = true
    val profiles = linkedMapOf<String, JSONObject>()
    val appPreferences = JSONObject()
    val jobs = linkedMapOf<String, JSONObject>()
    val batches = linkedMapOf<String, JSONObject>()
    private val logs = mutableMapOf<String, MutableList<JSONObject>>()
    private val recoveries = mutableMapOf<String, JSONObject>()
    val objects = mutableMapOf<String, ByteArray>()
    val originals = mutableMapOf<String, String>()
    val reports = linkedMapOf<String, JSONObject>()
    val events = mutableListOf<JSONObject>()
    val commands = mutableListOf<JSONObject>()
    val configurations = linkedMapOf<String, JSONObject>()
    val installed = JSONObject()
    val publishers = JSONObject()
    val checks = mutableListOf<String>()
    var hardware: JSONObject? = null
    val announcement = JSONObject().put("components", JSONObject())
    /** "METHOD /path" of every call received, in order. */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** Down for maintenance: every call is answered 503 until it is set back. */
    @Volatile var unavailable = false
    private val downloads = mutableMapOf<String, ByteArray>()
    private var site: HttpsServer? = null

    /** Trusts the download site's certificate; made once, with its key, on first use. */
    val tls: SSLContext by lazy {
        val keys = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=127.0.0.1")
        val cert = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000), name, keys.public)
                .addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                .build(JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(keys.private)))
        val store = KeyStore.getInstance("PKCS12", "SUN").apply { load(null); setKeyEntry("site", keys.private, CharArray(0), arrayOf(cert)); setCertificateEntry("ca", cert) }
        SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, CharArray(0)) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(store) }.trustManagers, null)
        }
    }

    fun start(port: Int = 0): AtelierServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        http.start()
        return this
    }

    fun stop() { http.stop(0); site?.stop(0); site = null; downloads.clear() }

    /** Puts [bytes] on the download site as [name], an attachment at https://127.0.0.1:<port>/<pkg>/<name>. */
    @Synchronized fun publishOriginal(pkg: String, name: String, bytes: ByteArray): String {
        val https = site ?: HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                try {
                    val file = synchronized(this@AtelierServer) { downloads[exchange.requestURI.rawPath] }
                    if (file == null) exchange.sendResponseHeaders(404, -1) else {
                        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
                        exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"${exchange.requestURI.rawPath.substringAfterLast('/')}\"")
                        exchange.sendResponseHeaders(200, file.size.toLong())
                        exchange.responseBody.write(file)
                    }
                } finally { exchange.close() }
            }
            start()
        }.also { site = it }
        downloads["/$pkg/$name"] = bytes
        return "https://127.0.0.1:${https.address.port}/$pkg/$name"
    }

    /** Off, the server's own preparation stands still, as when its workers are stopped: jobs keep their status. */
    @Volatile var preparing = true

    /** Moves every job one step: queued to running, running to ready (or failed without its original, with an error report). */
    @Synchronized fun advance() {
        if (!preparing) return
        for (job in jobs.values) when (job.getString("status")) {
            "queued" -> { job.put("status", "running"); log(job, "Préparation sur le serveur") }
            "running" -> {
                val sha = originals[key(job.getString("package"), job.getJSONObject("recipe").getString("version"))]
                // Prepared on the phone ("mode": "phone"), the job hands it the original to patch.
                if (sha != null && settings.optString("mode") == "phone") {
                    job.put("status", "local_ready").getJSONObject("recipe").put("original_object", sha).put("bundle_objects", JSONArray())
                    log(job, "Préparation confiée au téléphone")
                } else if (sha != null) {
                    job.put("status", "ready").put("result_object", sha).put("telemetry", JSONObject().put("fraction", 1))
                    log(job, "APK prêt : $sha")
                } else {
                    job.put("status", "failed").put("reason", "awaiting_original: original introuvable sur le serveur")
                    log(job, "Original introuvable sur le serveur", "error")
                    report("error", obj("package" to job.getString("package"), "job_id" to job.getString("id"), "time" to System.currentTimeMillis(),
                        "body" to obj("origin" to "vps", "reason_code" to "awaiting_original", "message" to job.getString("reason"),
                            "version" to job.getJSONObject("recipe").getString("version"))))
                }
            }
        }
        followJobs()
    }

    /** Adds a command for the phone, listed in remote_commands until acknowledged. */
    @Synchronized fun command(type: String, payload: JSONObject = JSONObject()): JSONObject =
        JSONObject(payload.toString()).put("id", hex(16)).put("type", type).also { commands += it }

    /** Publishes a component of the app (e.g. "controller") in /api/client-updates/announcement. */
    @Synchronized fun announce(part: String, code: Long, name: String, apk: ByteArray) {
        val sha = store(apk)
        announcement.getJSONObject("components").put(part, obj("version_code" to code, "version_name" to name, "sha256" to sha, "size" to apk.size))
    }

    private class Call(val method: String, val path: List<String>, val query: Map<String, String>, val bytes: ByteArray, val range: String?) {
        var args = listOf<String>()
        val json: JSONObject by lazy { if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes)) }
        fun at(verb: String, pattern: String): Boolean {
            val parts = pattern.split('/')
            if (verb != method || parts.size != path.size) return false
            if (parts.indices.any { parts[it] != "*" && parts[it] != path[it] }) return false
            args = parts.indices.filter { parts[it] == "*" }.map { path[it] }
            return true
        }
        operator fun get(index: Int) = args[index]
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())
    private class Fail(val status: Int, message: String) : Exception(message)

    private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        received += "${exchange.requestMethod} ${uri.rawPath}"
        val reply = try {
            val call = Call(
                exchange.requestMethod,
                uri.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") },
                uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") },
                exchange.requestBody.readBytes(),
                exchange.requestHeaders.getFirst("Range"),
            )
            if (unavailable) fail(503, "Serveur en maintenance")
            synchronized(this) {
                val open = uri.rawPath in listOf("/api/devices/join", "/api/configuration/preview", "/api/configuration/claim")
                val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty()
                if (!open && bearer.removePrefix("Bearer ") !in tokens) fail(401, "Appareil non associé")
                when (val result = route(call)) {
                    is Reply -> result
                    else -> Reply(200, result.toString().toByteArray(), "application/json")
                }
            }
        } catch (error: Fail) {
            Reply(error.status, obj("error" to error.message).toString().toByteArray(), "application/json")
        } catch (error: JSONException) {
            Reply(400, obj("error" to "JSON invalide : ${error.message}").toString().toByteArray(), "application/json")
        } catch (error: RuntimeException) {
            Reply(500, obj("error" to error.toString()).toString().toByteArray(), "application/json")
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    private fun route(c: Call): Any = when {
        c.at("POST", "api/devices/join") -> join(c.json)
        c.at("GET", "api/me") -> settings
        c.at("PUT", "api/me") -> merge(settings, c.json)
        c.at("GET", "api/sync") -> sync().also { advance() }
        c.at("GET", "api/catalog") -> catalog()
        c.at("GET", "api/catalog/*/icon") -> icon(c[0])
        c.at("GET", "api/catalog/*/versions") -> versions(c[0], c.query["patch_channel"] ?: "stable")
        c.at("POST", "api/catalog/*/compatibility") -> obj("versions" to JSONArray(compatible(c[0], c.json)))
        c.at("DELETE", "api/check") -> obj("cleared" to JSONArray(checks.toList())).also { checks.clear() }
        c.at("GET", "api/objects/*") -> download(c[0], c.range)
        // Profiles and app preferences
        c.at("GET", "api/profiles") -> JSONArray(profiles.values)
        c.at("PUT", "api/profiles/*") -> saveProfile(c[0], c.json)
        c.at("POST", "api/profiles/*/automatic") -> automatic(c[0], c.json.getBoolean("enabled"))
        c.at("PUT", "api/app-preferences/*") -> merge(appPreferences.optJSONObject(c[0]) ?: JSONObject().also { appPreferences.put(c[0], it) }, c.json)
        // Jobs and preparation batches
        c.at("POST", "api/jobs/*/cancel") -> job(c[0]).put("status", "cancelled").also { log(it, "Annulé depuis le téléphone"); followJobs() }
        c.at("POST", "api/jobs/*/rebuild") -> requeue(job(c[0]), "Reconstruction demandée")
        c.at("POST", "api/jobs/*/recover") -> recover(job(c[0]), c.json)
        c.at("GET", "api/jobs/*/logs") -> logPage(job(c[0]), c.query["after"].orEmpty(), c.query["limit"]?.toIntOrNull() ?: 100)
        c.at("POST", "api/activity/hide") -> obj("hidden" to JSONArray(c.json.getJSONArray("jobs").strings().map { job(it).put("activity_hidden", 1).getString("id") }))
        c.at("POST", "api/support-batches") -> submitBatch(c.json)
        c.at("POST", "api/support-batches/*/items/*/control") -> control(batch(c[0]), c[1].toInt(), c.json.getString("action"))
        c.at("POST", "api/support-batches/*/progress") -> progress(batch(c[0]), c.json)
        c.at("POST", "api/support-batches/*/cancel") -> batch(c[0]).also { b ->
            b.getJSONArray("items").objects().forEach { control(b, it.getInt("position"), "cancel") }
            b.put("status", "cancelled")
        }
        // Patch sources
        c.at("POST", "api/sources") -> addSource(c.json.getString("locator"))
        c.at("POST", "api/sources/batch") -> addSources(c.json.getJSONArray("locators").strings())
        c.at("POST", "api/sources/upload") -> upload(c.query["name"].orEmpty(), c.bytes)
        c.at("POST", "api/sources/archive") -> obj("archived" to JSONArray(moveSources(c.json, sources, archived)))
        c.at("GET", "api/sources/archived") -> JSONArray(archived)
        c.at("POST", "api/sources/restore") -> obj("restored" to JSONArray(moveSources(c.json, archived, sources)))
        c.at("GET", "api/sources/sync") -> sourceStatus(false)
        c.at("POST", "api/sources/sync") -> sourceStatus(true)
        c.at("POST", "api/sources/sync/settings") -> { sourceSync = c.json.getBoolean("enabled"); obj("enabled" to sourceSync, "sync" to sourceStatus(sourceSync)) }
        c.at("GET", "api/sources/maintenance") -> obj("candidates" to JSONArray(sources.filter { s ->
            s.getString("id") != "official" && profiles.values.none { s.getString("id") in it.optJSONArray("source_ids").strings() }
        }))
        c.at("GET", "api/source-audits") -> JSONArray(base.getJSONArray("recommended").objects().filter { r -> sources.none { it.getString("locator") == r.getString("locator") } }
            .map { JSONObject(it.toString()).put("repo", it.getString("locator").substringAfter("://").substringAfter('/')).put("patches_count", it.getJSONArray("patches").length()) })
        c.at("POST", "api/sources/recommended/*") -> addSource(base.getJSONArray("recommended").objects().firstOrNull { it.getString("slug") == c[0] }?.getString("locator") ?: fail(404, "Source recommandée inconnue"))
        c.at("PUT", "api/sources/*") -> source(c[0]).also { s -> c.json.keys().forEach { s.put(it, if (c.json.getBoolean(it)) 1 else 0) } }
        c.at("PUT", "api/sources/*/credential") -> { source(c[0]); credentials[c[0]] = c.json.getString("token").ifBlank { fail(400, "Jeton vide") }; obj("status" to "saved") }
        c.at("DELETE", "api/sources/*/credential") -> obj("removed" to (credentials.remove(source(c[0]).getString("id")) != null))
        c.at("POST", "api/sources/*/credential/test") -> if (credentials.containsKey(source(c[0]).getString("id")))
            obj("status" to "ok", "message" to "Accès GitHub vérifié.") else obj("status" to "missing", "message" to "Aucun jeton enregistré pour cette source.")
        // Originals
        c.at("POST", "api/originals/request") -> originalRequest(c.json.getString("package"), c.json.optString("version"))
        c.at("GET", "api/originals/needed") -> JSONArray(jobs.values.filter { it.optString("status") == "failed" && it.optString("reason").startsWith("awaiting_original") }
            .filter { !originals.containsKey(key(it.getString("package"), it.getJSONObject("recipe").getString("version"))) }
            .map { originalRequest(it.getString("package"), it.getJSONObject("recipe").getString("version")) }.distinctBy { it.toString() })
        c.at("POST", "api/originals/*/*") -> uploadOriginal(c[0], c[1], c.bytes)
        // Reports and diagnostics
        c.at("POST", "api/error-reports") -> report("error", c.json)
        c.at("POST", "api/error-reports/preview") -> JSONObject(c.json.toString()).put("preview", true)
        c.at("GET", "api/error-reports/*") -> reportOf(c[0])
        c.at("POST", "api/error-reports/*/diagnose") -> reportOf(c[0]).put("diagnosis", obj("status" to "queued"))
        c.at("POST", "api/diagnostics/*/cancel") -> reportOf(c[0]).put("status", "cancelled")
        c.at("POST", "v1/preparation-reports") -> report("preparation", c.json)
        c.at("GET", "v1/preparation-reports/*") -> reportOf(c[0])
        c.at("POST", "v1/preparation-reports/*/deep-diagnostics") -> reportOf(c[0]).let { r ->
            report("diagnostic", obj("request_id" to c.json.optString("request_id"), "report" to r.getString("id"), "status" to "queued", "body" to obj("trials" to 0, "conclusion" to "")))
                .also { d -> d.put("server_id", d.getString("id")); r.put("diagnostics", (r.optJSONArray("diagnostics") ?: JSONArray()).put(d)) }
        }
        c.at("GET", "v1/incidents/*") -> reportOf(c[0])
        c.at("POST", "v1/incidents/*/cancel") -> reportOf(c[0]).put("status", "cancelled")
        c.at("POST", "api/client-diagnostics") -> c.json.getJSONArray("events").objects().filter { it.optString("id").isNotBlank() }
            .also { events += it }.let { list -> obj("accepted" to JSONArray(list.map { obj("event_id" to it.getString("id")) })) }
        // The phone and its configuration
        c.at("POST", "api/installed-builds") -> merge(installed, c.json.getJSONObject("apps"))
        c.at("PUT", "api/hardware") -> c.json.also { hardware = it }
        c.at("POST", "api/configurations") -> shareConfiguration(c.json)
        c.at("DELETE", "api/configurations/*") -> obj("deleted" to (configurations.remove(c[0]) ?: fail(404, "Configuration inconnue")).getString("id"))
        c.at("POST", "api/configuration/preview") -> preview(c.json)
        c.at("POST", "api/configuration/claim") -> claim(c.json)
        c.at("POST", "api/configuration/complete") -> { settings.put("setup_pending", false).put("automatic", c.json.optBoolean("automatic")); obj("status" to "complete") }
        c.at("GET", "api/client-updates/announcement") -> announcement
        c.at("POST", "api/publishers/*/reference") -> obj("package" to c[0], "certificates" to c.json.getJSONArray("certificates")).also { publishers.put(c[0], it) }
        c.at("POST", "api/commands/*/ack") -> (commands.firstOrNull { it.getString("id") == c[0] } ?: fail(404, "Commande inconnue"))
            .also { commands.remove(it) }.put("ok", c.json.optBoolean("ok")).put("message", c.json.optString("message"))
            .also { println("Serveur · commande ${it.getString("type")} ${c[0]} acquittée : ok ${it.getBoolean("ok")} · « ${it.getString("message")} »") }
        else -> fail(404, "Route inconnue : ${c.method} /${c.path.joinToString("/")}")
    }

    private fun join(body: JSONObject): JSONObject {
        if (body.optString("token") != pairingCode) fail(401, "Code d’association invalide")
        val id = hex(16)
        val token = hex(32)
        tokens[token] = id
        devices[id] = obj("device_id" to id, "name" to body.optString("name"), "sdk" to body.optInt("sdk"), "abis" to body.optJSONArray("abis"))
        return obj("device_id" to id, "token" to token)
    }

    private fun sync(): JSONObject {
        followJobs()
        return obj(
            "server_time" to System.currentTimeMillis(),
            "profiles" to JSONArray(profiles.values.map { profile ->
                val available = compatible(profile.getString("package"), profile).firstOrNull()?.getString("version")
                val current = installed.optJSONObject(profile.getString("package"))?.optString("version")
                JSONObject(profile.toString()).put("patch_status", obj("available_version" to available, "application_update_available" to (available != null && available != current)))
            }),
            "jobs" to JSONArray(jobs.values.map { JSONObject(it.toString()) }),
            "preparation_batches" to JSONArray(batches.values.map { JSONObject(it.toString()) }),
            "upcoming" to JSONArray(),
            "reports" to JSONArray(reports.values.filter { it.optString("kind") == "error" }),
            "remote_commands" to JSONArray(commands),
            "app_preferences" to appPreferences,
            "auto_patch" to settings.optBoolean("auto_patch", true),
        )
    }

    private fun catalog() = JSONObject(base.toString()).put("sources", JSONArray(sources)).put("patches", JSONArray(patches())).apply { remove("recommended") }

    private fun app(pkg: String) = base.getJSONObject("apps").optJSONObject(pkg) ?: fail(404, "Application inconnue : $pkg")

    /** The catalog's own patches, then those each added source offers, named "<source id>::<name>". */
    private fun patches() = base.getJSONArray("patches").objects() + sources.flatMap { source ->
        source.optJSONArray("offers").objects().map { JSONObject(it.toString()).put("name", "${source.getString("id")}::${it.getString("name")}").put("source_id", source.getString("id")) }
    }

    private fun icon(pkg: String): Reply {
        app(pkg)
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().run { color = Color(pkg.hashCode() or 0xFF000000.toInt()); fillOval(0, 0, 48, 48); dispose() }
        return Reply(200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
    }

    private fun versions(pkg: String, channel: String): JSONObject {
        val app = app(pkg)
        val list = app.getJSONArray("versions").objects().filter { channel == "dev" || !it.optBoolean("dev") }.map {
            JSONObject(it.toString()).put("isExperimental", it.optBoolean("isExperimental")).put("bundle_bundled", true)
                .put("availability_tags", JSONArray(listOfNotNull("original".takeIf { _ -> originals.containsKey(key(pkg, it.getString("version"))) })))
        }
        val apps = JSONObject().put(pkg, obj("name" to app.getString("name")))
        return obj("versions" to JSONArray(list), "catalog" to obj("apps" to apps, "version" to base.getString("version"), "engine" to base.getJSONObject("engine")))
    }

    /** Versions of [pkg] that every patch selected in [profile] supports, newest first; a pin keeps only its own. */
    private fun compatible(pkg: String, profile: JSONObject): List<JSONObject> {
        val selected = profile.optJSONArray("selection").strings()
        val chosen = patches().filter { it.getString("name") in selected }
        val pin = profile.optString("version_pin").takeUnless { it.isBlank() || it == "null" }
        return app(pkg).getJSONArray("versions").objects().filter { version ->
            val name = version.getString("version")
            (pin == null || pin == name) &&
                (profile.optString("patch_channel") == "dev" || !version.optBoolean("dev")) &&
                (profile.optBoolean("experimental") || !version.optBoolean("isExperimental")) &&
                chosen.all { patch ->
                    patch.isNull("compatiblePackages") || patch.getJSONArray("compatiblePackages").objects().any {
                        it.getString("packageName") == pkg && (it.isNull("versions") || name in it.getJSONArray("versions").strings())
                    }
                }
        }
    }

    private fun saveProfile(pkg: String, body: JSONObject): JSONObject {
        app(pkg)
        val names = patches().map { it.getString("name") }.toSet()
        body.optJSONArray("selection").strings().firstOrNull { it !in names }?.let { fail(422, "Patch inconnu : $it") }
        val profile = obj("enabled" to true, "experimental" to false, "auto_patch" to 1, "notification_policy" to "automatic", "patch_channel" to "stable")
        return merge(profile, body).put("package", pkg).also { profiles[pkg] = it }
    }

    private fun automatic(pkg: String, enabled: Boolean): JSONObject {
        val profile = profiles[pkg] ?: fail(404, "Profil inconnu : $pkg")
        profile.put("auto_patch", if (enabled) 1 else 0)
        if (enabled && pkg !in checks) checks += pkg
        return obj("enabled" to enabled, "check_started" to enabled)
    }

    private fun job(id: String) = jobs[id] ?: fail(404, "Traitement inconnu : $id")

    private fun newJob(pkg: String, reason: String): JSONObject {
        val profile = profiles[pkg] ?: JSONObject()
        val version = compatible(pkg, profile).firstOrNull()?.getString("version") ?: fail(409, "Aucune version compatible avec les patchs choisis")
        val job = obj(
            "id" to hex(16), "package" to pkg, "status" to "queued", "created" to System.currentTimeMillis(), "reason" to reason,
            "recipe" to obj("version" to version, "input_policy" to "original", "selection" to (profile.optJSONArray("selection") ?: JSONArray())),
            "telemetry" to obj("fraction" to 0), "activity_hidden" to 0,
        )
        jobs[job.getString("id")] = job
        log(job, "Demande reçue : $pkg $version")
        return job
    }

    private fun requeue(job: JSONObject, message: String): JSONObject {
        job.put("status", "queued").put("reason", message).put("telemetry", obj("fraction" to 0)).remove("result_object")
        log(job, message)
        followJobs()
        return job
    }

    private fun recover(job: JSONObject, body: JSONObject): JSONObject {
        val request = body.getString("request_id")
        recoveries[request]?.let { return it }
        val restart = body.getString("action") == "restart"
        val reply = if (!restart && job.getString("status") == "running") obj("status" to "running", "message" to "Le traitement continue sur le serveur.")
        else obj("status" to requeue(job, if (restart) "Redémarrage demandé" else "Reprise demandée").getString("status"), "message" to "Traitement relancé sur le serveur.")
        recoveries[request] = reply.put("id", job.getString("id"))
        return reply
    }

    private fun log(job: JSONObject, text: String, level: String = "info") {
        val lines = logs.getOrPut(job.getString("id")) { mutableListOf() }
        lines += obj("cursor" to lines.size.toString(), "text" to text, "level" to level)
    }

    private fun logPage(job: JSONObject, after: String, limit: Int): JSONObject {
        val lines = logs[job.getString("id")].orEmpty()
        val position = if (after.isEmpty()) 0 else after.toIntOrNull()?.plus(1)
        val start = position?.takeIf { it <= lines.size } ?: 0
        val page = lines.drop(start).take(limit.coerceIn(1, 500))
        return obj(
            "reset" to (start == 0 && after.isNotEmpty()), "lines" to JSONArray(page),
            "next_cursor" to (page.lastOrNull()?.getString("cursor") ?: after),
            "terminal" to (job.getString("status") in listOf("ready", "failed", "cancelled")),
        )
    }

    private fun batch(id: String) = batches[id] ?: fail(404, "Lot inconnu : $id")

    private fun submitBatch(body: JSONObject): JSONObject {
        val request = body.getString("request_id")
        batches.values.firstOrNull { it.getString("request_id") == request }?.let { return it }
        val items = body.getJSONArray("items").objects().mapIndexed { position, item ->
            val pkg = item.getString("package")
            item.optJSONObject("profile")?.let { saveProfile(pkg, it) }
            obj("position" to position, "package" to pkg, "job_id" to newJob(pkg, "Demande du téléphone").getString("id"), "status" to "queued", "control" to "")
        }
        val batch = obj("id" to hex(16), "request_id" to request, "status" to "active", "created" to System.currentTimeMillis(), "items" to JSONArray(items))
        batches[batch.getString("id")] = batch
        return batch
    }

    private fun control(batch: JSONObject, position: Int, action: String): JSONObject {
        val items = batch.getJSONArray("items")
        val index = (0 until items.length()).firstOrNull { items.getJSONObject(it).getInt("position") == position } ?: fail(404, "Élément inconnu : $position")
        val item = items.getJSONObject(index)
        val job = jobs[item.optString("job_id")]
        when (action) {
            "pause", "force_pause" -> item.put("control", action)
            "resume" -> item.put("control", "")
            "cancel" -> { item.put("control", "cancel"); job?.put("status", "cancelled") }
            "clear" -> { items.remove(index); job?.put("activity_hidden", 1) }
            else -> fail(400, "Action inconnue : $action")
        }
        followJobs()
        return item
    }

    private fun progress(batch: JSONObject, body: JSONObject): JSONObject {
        val item = batch.getJSONArray("items").objects().firstOrNull { it.optString("job_id") == body.getString("job_id") } ?: fail(404, "Traitement absent du lot")
        val job = job(body.getString("job_id")).put("telemetry", obj("fraction" to body.opt("fraction"), "stage" to body.optString("stage"), "message" to body.optString("message")))
        // The phone's last stage is the job's outcome.
        when (body.optString("stage")) {
            "prepared" -> job.put("status", "prepared")
            "failed" -> job.put("status", "failed").put("reason", body.optString("message"))
        }
        followJobs()
        return obj("control" to item.optString("control"))
    }

    /** Batch items follow their job's status; a batch with a failed item needs attention. */
    private fun followJobs() {
        for (batch in batches.values) {
            val items = batch.getJSONArray("items").objects()
            items.forEach { item -> jobs[item.optString("job_id")]?.let { item.put("status", it.getString("status")) } }
            if (batch.getString("status") != "cancelled")
                batch.put("status", if (items.any { it.getString("status") == "failed" }) "attention" else "active")
        }
    }

    private fun source(id: String) = sources.firstOrNull { it.getString("id") == id } ?: fail(404, "Source inconnue : $id")

    private fun addSource(locator: String): JSONObject {
        val address = locator.trim()
        if (!Regex("https://[^\\s/]+/\\S+").matches(address)) fail(400, "Adresse de source invalide : $address")
        (sources + archived).firstOrNull { it.getString("locator") == address }?.let { return it }
        val name = address.trimEnd('/').substringAfterLast('/').removeSuffix(".json")
        // The stand-in reads no repository: only a recommended source of the catalog file offers patches.
        val offers = base.getJSONArray("recommended").objects().firstOrNull { it.getString("locator") == address }?.optJSONArray("patches") ?: JSONArray()
        return obj("id" to hex(10), "name" to name, "locator" to address, "enabled" to 1, "prerelease" to 0, "offers" to offers,
            "body" to obj("metadata" to obj("name" to name, "patches" to offers.length()))).also { sources += it }
    }

    private fun addSources(locators: List<String>): JSONObject {
        val added = JSONArray()
        val failed = JSONArray()
        for (locator in locators) try { added.put(addSource(locator).getString("id")) } catch (error: Fail) {
            failed.put(obj("locator" to locator, "error" to error.message))
        }
        return obj("added" to added, "failed" to failed)
    }

    /** A bundle archive becomes one source; a text file is read as a list of source addresses. */
    private fun upload(name: String, bytes: ByteArray): JSONObject {
        if (bytes.size < 4 || !(bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()))
            return addSources(String(bytes).lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") })
        val sha = store(bytes)
        val source = sources.firstOrNull { it.optString("object") == sha } ?: obj("id" to sha.take(20), "name" to name.ifBlank { "Bundle importé" },
            "locator" to "upload:$sha", "object" to sha, "enabled" to 1, "prerelease" to 0, "body" to obj("metadata" to obj("name" to name, "patches" to 0))).also { sources += it }
        return obj("added" to JSONArray().put(source.getString("id")), "failed" to JSONArray())
    }

    private fun moveSources(body: JSONObject, from: MutableList<JSONObject>, to: MutableList<JSONObject>): List<String> {
        val ids = body.getJSONArray("ids").strings() - "official"
        val moved = from.filter { it.getString("id") in ids }
        from -= moved.toSet()
        to += moved
        return moved.map { it.getString("id") }
    }

    /** Sources that the profiles use and this phone lacks; a [rescan] brings back those archived. */
    private fun sourceStatus(rescan: Boolean): JSONObject {
        val used = profiles.values.flatMap { it.optJSONArray("source_ids").strings() }.distinct() - "official"
        val added = if (rescan) moveSources(obj("ids" to JSONArray(used)), archived, sources) else emptyList()
        val missing = used.filter { id -> sources.none { it.getString("id") == id } }
        return obj("enabled" to sourceSync, "missing" to missing.size, "added" to JSONArray(added), "failed" to JSONArray(missing), "sources" to sources.size)
    }

    private fun originalRequest(pkg: String, version: String): JSONObject {
        val app = app(pkg)
        // Without a version, the one that a preparation waits for, else the newest stable one.
        val awaited = jobs.values.lastOrNull { it.optString("package") == pkg && it.optString("reason").startsWith("awaiting_original") }?.optJSONObject("recipe")?.optString("version")
        val wanted = app.getJSONArray("versions").objects().firstOrNull { if (version.isBlank()) awaited?.equals(it.getString("version")) ?: !it.optBoolean("dev") else it.getString("version") == version }
            ?: fail(404, "Version inconnue : $pkg $version")
        return obj("package" to pkg, "name" to app.getString("name"), "version" to wanted.getString("version"),
            "version_codes" to JSONArray().put(wanted.getLong("code")), "abis" to app.getJSONArray("abis"), "archs" to app.getJSONArray("abis"),
            "message" to "Original ${wanted.getString("version")} à fournir", "links" to JSONArray(downloads.keys.filter { it.startsWith("/$pkg/") }
                .map { obj("name" to "Miroir", "url" to "https://127.0.0.1:${site!!.address.port}$it") } + app.optJSONArray("links").objects()))
    }

    /** Keeps an original only if it is an APK (a zip holding AndroidManifest.xml) of a version the catalog knows. */
    private fun uploadOriginal(pkg: String, version: String, bytes: ByteArray): JSONObject {
        originalRequest(pkg, version)
        val apk = runCatching {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip -> generateSequence { zip.nextEntry }.any { it.name == "AndroidManifest.xml" } }
        }.getOrDefault(false)
        if (!apk) fail(422, "Fichier refusé : ce n’est pas un APK")
        val sha = store(bytes)
        originals[key(pkg, version)] = sha
        return obj("package" to pkg, "version" to version, "sha256" to sha)
    }

    /** Content-addressed download, resumable through Range as downloadVerifiedObject expects. */
    private fun download(sha: String, range: String?): Reply {
        val bytes = objects[sha] ?: fail(404, "Objet inconnu")
        val start = range?.let { Regex("bytes=([0-9]+)-").find(it)?.groupValues?.get(1)?.toInt() } ?: return Reply(200, bytes, "application/octet-stream")
        if (start >= bytes.size) return Reply(416, ByteArray(0), "application/octet-stream", mapOf("Content-Range" to "bytes */${bytes.size}"))
        return Reply(206, bytes.copyOfRange(start, bytes.size), "application/octet-stream", mapOf("Content-Range" to "bytes $start-${bytes.size - 1}/${bytes.size}"))
    }

    private fun report(kind: String, body: JSONObject): JSONObject {
        val request = body.optString("request_id")
        reports.values.firstOrNull { request.isNotBlank() && it.optString("kind") == kind && it.optString("request_id") == request }?.let { return it }
        return JSONObject(body.toString()).put("id", hex(16)).put("kind", kind).put("received", System.currentTimeMillis())
            .apply { if (!has("status")) put("status", "received") }.also { reports[it.getString("id")] = it }
    }

    private fun reportOf(id: String) = reports[id] ?: fail(404, "Rapport inconnu : $id")

    private fun shareConfiguration(body: JSONObject): JSONObject {
        val code = hex(5).uppercase()
        return obj("id" to hex(16), "code" to code, "link" to "https://service.example/configure#$code", "name" to body.optString("name"),
            "preferences" to (body.optJSONObject("preferences") ?: JSONObject())).also { configurations[it.getString("id")] = it }
    }

    private fun shared(code: String) = code.substringAfter('#').replace("-", "").replace(" ", "").uppercase()
        .let { typed -> configurations.values.firstOrNull { it.getString("code") == typed } } ?: fail(404, "Code de configuration inconnu")

    /** What a shared configuration's code would set up on the phone: its name and preferences, with the adaptations asked. */
    private fun preview(body: JSONObject) = shared(body.getString("code")).let {
        obj("code" to it.getString("code"), "adaptations" to body.optJSONObject("adaptations"),
            "review" to obj("name" to it.getString("name"), "preferences" to it.getJSONObject("preferences")))
    }

    /** Claiming a shared configuration's code pairs the phone under its own client token. */
    private fun claim(body: JSONObject): JSONObject {
        val shared = shared(body.getString("code"))
        val token = body.getString("client_token").ifBlank { fail(400, "Jeton client manquant") }
        val id = tokens.getOrPut(token) { hex(16) }
        devices[id] = obj("device_id" to id, "name" to body.optString("name"), "sdk" to body.optInt("sdk"), "abis" to body.optJSONArray("abis"))
        hardware = body.optJSONObject("hardware")
        settings.put("setup_pending", true)
        return obj("server" to url, "device_id" to id, "preferences" to shared.getJSONObject("preferences"), "setup_pending" to true)
    }

    private fun store(bytes: ByteArray) = sha256(bytes).also { objects[it] = bytes }

    private fun key(pkg: String, version: String) = "$pkg/$version"

    private fun merge(target: JSONObject, body: JSONObject) = target.apply { body.keys().forEach { put(it, body.get(it)) } }

    companion object {
        private val random = SecureRandom()
        fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
        private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
        private fun JSONArray?.strings() = if (this == null) emptyList() else (0 until length()).map { getString(it) }
    }
}

/** Starts the stand-in alone: port from the first argument (default 8080); prints its address and pairing code. */
fun main(args: Array<String>) {
    val server = AtelierServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Serveur Atelier (stand-in) sur ${server.url} · code d’association : ${server.pairingCode}")
    Thread.currentThread().join()
}
