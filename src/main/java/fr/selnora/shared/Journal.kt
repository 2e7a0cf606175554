/*
 * Keeps a local diagnostic journal for an Android process. Each recorded event is masked and
 * appended as a JSON line to a per-day file; warnings, errors and fatal events are also written as
 * a single file in an outbox waiting to be sent. install must run first, because until then record
 * does nothing; install also chains an uncaught-exception handler and starts a scan of Android
 * process exit reasons. pending, acknowledge and pendingCount let a sender read and remove outbox
 * entries, and jobTail returns recent journal lines for one job through a small cache. File access
 * goes through one shared lock, and every write by record or importEvent ends by pruning.
 */
package fr.selnora.shared

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Journal {
    private lateinit var context: Context
    private var component = "controller"
    private val lock = Any()
    /**
     * Used by clean to mask the whole value of any key containing one of these words,
     * case-insensitively, so keys such as "access_token" or "Cookie" match too.
     */
    private val secret = Regex("(?i)(password|passwd|token|secret|authorization|cookie|api[_-]?key|private[_-]?key|keystore|signing)")
    /**
     * Hook applied last in redact; if it throws, the text masked so far is kept.
     */
    var extraRedaction: (String) -> String = { it }
    /**
     * Maps "job:limit" to the journal file signature and the result, in insertion order, so that
     * eviction drops the oldest entry.
     */
    private val tailCache = LinkedHashMap<String, Pair<String, List<JSONObject>>>()

    /** Masque les secrets courants avant l'écriture locale. */
    fun redact(input: String): String {
        var output = input
        // The non-greedy match keeps two separate key blocks from swallowing the text between
        // them.
        output = Regex("-----BEGIN [^-]*PRIVATE KEY-----[\\s\\S]*?-----END [^-]*PRIVATE KEY-----").replace(output, "[clé masquée]")
        output = Regex("(?i)Bearer\\s+\\S+").replace(output, "Bearer [masqué]")
        // $1 keeps the key name while the value ends at whitespace, a comma, a semicolon or a
        // brace, e.g. "token: abc123," becomes "token=[masqué],".
        output = Regex("(?i)(password|passwd|token|secret|api[_-]?key|authorization|cookie|keystore|signing)\\s*[=:]\\s*[^\\s,;}]+").replace(output, "$1=[masqué]")
        // An already masked query is left alone, since journal text is masked again when read.
        output = Regex("(https://[^\\s?#]+)\\?(?!\\[paramètres masqués])[^\\s#]*").replace(output, "$1?[paramètres masqués]")
        // Masks user information placed before the host in https URLs.
        output = Regex("https://[^/\\s]+@").replace(output, "https://[identifiants masqués]@")
        output = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}").replace(output, "[adresse masquée]")
        // The 48,000-character cap applies after the hook, so the hook cannot make the stored text
        // longer.
        return runCatching { extraRedaction(output) }.getOrDefault(output).take(48_000)
    }

    /**
     * Builds a new object. Nested objects recurse, but arrays are cleaned one level deep: strings
     * and objects inside them are handled, while nested arrays pass through unchanged.
     */
    fun clean(value: JSONObject): JSONObject = JSONObject().apply {
        value.keys().forEach { key ->
            val item = value.get(key)
            put(key, if (secret.containsMatchIn(key)) "[masqué]" else when (item) {
                is JSONObject -> clean(item)
                is JSONArray -> JSONArray((0 until item.length()).map { index -> item.get(index).let { if (it is JSONObject) clean(it) else if (it is String) redact(it) else it } })
                is String -> redact(item)
                else -> item
            })
        }
    }

    fun install(ctx: Context, who: String) {
        this.context = ctx.applicationContext
        this.component = who
        // The previous handler is captured before it is replaced, so the process's normal crash
        // handling still runs after the event is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Best effort uniquement : l'échec de l'écriture n'empêche pas le gestionnaire précédent.
            runCatching { record("fatal", "uncaught", error.message ?: error.javaClass.simpleName, error) }
            previous?.uncaughtException(thread, error)
        }
        // The exit scan runs on its own thread so install does not block on the system service,
        // and any failure there is discarded.
        Thread { runCatching { collectExits() } }.start()
    }

    private fun folder() = File(context.filesDir, "journal").apply { mkdirs() }
    private fun outbox() = File(context.filesDir, "diagnostic-outbox").apply { mkdirs() }

    fun version(): String = runCatching<String> {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrDefault("?")

    fun record(
        severity: String,
        code: String,
        message: String,
        error: Throwable? = null,
        job: String? = null,
        stage: String? = null,
        occurredAtMillis: Long = System.currentTimeMillis(),
    ) {
        // Events recorded before install are dropped without any error.
        if (!::context.isInitialized) return
        val preferences = context.getSharedPreferences("runtime", Context.MODE_PRIVATE)
        val event = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("component", component)
            .put("version", version())
            .put("severity", severity)
            .put("code", code)
            .put("message", redact(message))
            .put("time", occurredAtMillis)
            .put("sdk", Build.VERSION.SDK_INT)
        // An absent stage falls back to the value saved in "runtime" preferences, or to an empty
        // string.
        event.put("stage", stage ?: preferences.getString("stage", "").orEmpty())
        (job ?: preferences.getString("job", "").orEmpty()).takeIf { it.matches(Regex("[a-f0-9]{32}")) }?.let { event.put("job_id", it) }
        error?.let { event.put("trace", redact(it.stackTraceToString())) }
        synchronized(lock) {
            val cleaned = clean(event)
            // The file name is days since the epoch taken from the current time, not
            // occurredAtMillis, e.g. 1,700,000,000,000 ms / 86,400,000 gives "19675.jsonl".
            File(folder(), "${System.currentTimeMillis() / 86_400_000L}.jsonl").appendText(cleaned.toString() + "\n")
            if (severity in listOf("warning", "error", "fatal")) {
                // Une répétition mineure peut regrouper uniquement les avertissements.
                // Les erreurs et crashs gardent chacun leur identifiant.
                val groupKey = if (severity == "warning") {
                    // The same component, code, masked message and day yield the same hex key, so
                    // repeats of a warning land in one outbox file.
                    Integer.toHexString((component + code + cleaned.optString("message") + System.currentTimeMillis() / 86_400_000L).hashCode())
                } else {
                    cleaned.getString("id")
                }
                val file = File(outbox(), "$groupKey.json")
                // A missing or unreadable file is treated as a first occurrence and overwritten.
                val current = runCatching { JSONObject(file.readText()) }.getOrNull()
                if (current != null) {
                    // The stored entry keeps the id and time of its first occurrence; only the
                    // counter grows.
                    current.put("occurrences", current.optInt("occurrences", 1) + 1)
                    file.writeText(current.toString())
                } else file.writeText(cleaned.put("occurrences", 1).toString())
            }
            prune()
        }
    }

    /**
     * Ajoute un événement externe à la boîte d'envoi après nettoyage.
     * Un identifiant déjà présent n'est pas réécrit.
     */
    fun importEvent(event: JSONObject) {
        synchronized(lock) {
            // The id must be 16 to 64 lowercase hex characters or hyphens, which a UUID string
            // satisfies; other events are dropped.
            val id = event.optString("id").takeIf { it.matches(Regex("[a-f0-9-]{16,64}")) } ?: return
            val result = File(outbox(), "$id.json")
            if (!result.exists()) result.writeText(clean(event).toString())
            prune()
        }
    }

    /**
     * Because a repeated warning rewrites its file, its modification time moves and it sorts
     * later.
     */
    fun pending(includeWarnings: Boolean = true, limit: Int = 100): List<JSONObject> = synchronized(lock) {
        // Oldest first; unreadable files are skipped, and the cap (100 by default) applies after
        // the warning filter.
        outbox().listFiles().orEmpty().filter { it.extension == "json" }.sortedBy { it.lastModified() }
            .mapNotNull { file -> runCatching { JSONObject(file.readText()) }.getOrNull() }
            .filter { includeWarnings || it.optString("severity") != "warning" }.take(limit)
    }

    fun acknowledge(ids: Set<String>) = synchronized(lock) {
        // Each outbox file is parsed to compare ids, and unreadable files are kept. A grouped
        // warning is removed by the id of its first occurrence.
        outbox().listFiles().orEmpty().forEach { file -> if (runCatching { ids.contains(JSONObject(file.readText()).optString("id")) }.getOrDefault(false)) file.delete() }
    }

    /**
     * Retourne les derniers événements déjà masqués d'une tâche, au plus 200.
     */
    @Throws(FileNotFoundException::class)
    fun jobTail(job: String, limit: Int = 120): List<JSONObject> = synchronized(lock) {
        // An invalid job returns early without reading files or touching the cache.
        if (!job.matches(Regex("[a-f0-9]{32}"))) return emptyList()
        val files = folder().listFiles().orEmpty().filter { it.extension == "jsonl" }.sortedBy { it.name }
        // Name, modification time and length of every journal file make up the signature, so an
        // appended line or a deleted file changes it.
        val signature = files.joinToString("|") { "${it.name}:${it.lastModified()}:${it.length()}" }
        // The limit is clamped to 1..200, so limits of 200 and 500 share one entry.
        val cacheKey = "$job:${limit.coerceIn(1, 200)}"
        val cached = tailCache[cacheKey]
        if (cached?.first == signature) return cached.second
        // La file ne garde que les derniers événements demandés de la tâche.
        val values = ArrayDeque<JSONObject>()
        files.forEach { file ->
            file.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val value = runCatching { JSONObject(line) }.getOrNull() ?: return@forEach
                    if (value.optString("job_id") != job) return@forEach
                    values.addLast(clean(value))
                    // Only the last events stay in the queue, e.g. a limit of 0 clamps to 1 and
                    // keeps only the newest match.
                    while (values.size > limit.coerceIn(1, 200)) values.removeFirst()
                }
            }
        }
        val result = values.toList()
        // L'identité des fichiers inclut date et taille : une rotation ou une nouvelle
        // ligne invalide l'entrée sans conserver indéfiniment le contenu du journal.
        tailCache[cacheKey] = signature to result
        // Keeps at most 8 cached tails by removing the oldest inserted key.
        while (tailCache.size > 8) tailCache.remove(tailCache.keys.first())
        result
    }

    /**
     * Compte les fichiers de la boîte d'envoi sans les lire.
     */
    fun pendingCount(): Int = synchronized(lock) {
        // listFiles returns null when the folder cannot be listed, which counts as 0.
        outbox().listFiles()?.count { it.extension == "json" } ?: 0
    }

    /** Supprime les journaux au-delà de 7 jours et garde au plus 10 MiB. */
    private fun prune() {
        // Journal and outbox files are pooled and ordered oldest first.
        val files = (folder().listFiles().orEmpty().toList() + outbox().listFiles().orEmpty()).sortedBy { it.lastModified() }
        var total = files.sumOf { it.length() }
        val cutoff = System.currentTimeMillis() - 7L * 86_400_000L
        files.forEach { file ->
            if (file.lastModified() < cutoff || total > 10L * 1024 * 1024) {
                total -= file.length()
                file.delete()
            }
        }
    }

    /** Convertit les raisons de cycle de vie Android 11+ en diagnostic exploitable. */
    private fun collectExits() {
        // Exit reasons are only available from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val preferences = context.getSharedPreferences("journal-exits", Context.MODE_PRIVATE)
        // Only exits newer than the last stored timestamp are reported; on first use this falls
        // back to the app's last update time, or to now.
        val since = preferences.getLong("last", runCatching { context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime }.getOrDefault(System.currentTimeMillis()))
        val manager = context.getSystemService(ActivityManager::class.java)
        // The system is asked for at most 12 recent exits.
        val exits = manager.getHistoricalProcessExitReasons(context.packageName, 0, 12)
            .filter { it.timestamp > since }
            .sortedBy { it.timestamp }
        exits.forEach { exit ->
                when (exit.reason) {
                    ApplicationExitInfo.REASON_LOW_MEMORY -> {
                        // A low-memory kill counts as an error only when the saved snapshot marked
                        // work as active.
                        val wasActive = runCatching {
                            context.getSharedPreferences("runtime", Context.MODE_PRIVATE)
                                .getString("snapshot", "{}")
                                .orEmpty()
                                .let(::JSONObject)
                                .optBoolean("active")
                        }.getOrDefault(false)
                        record(
                            if (wasActive) "error" else "warning",
                            "process_memory",
                            "Processus arrêté par Android pour libérer de la mémoire.",
                            occurredAtMillis = exit.timestamp,
                        )
                    }
                    ApplicationExitInfo.REASON_CRASH,
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> {
                        // Un crash Java déjà capturé a une trace plus précise que cette raison Android.
                        val localCrash = pending(limit = Int.MAX_VALUE).any {
                            it.optString("code") == "uncaught" &&
                                kotlin.math.abs(it.optLong("time") - exit.timestamp) < 10_000L
                        }
                        if (!localCrash) record(
                            "fatal",
                            "process_crash",
                            "Arrêt anormal observé par Android : ${exit.description.orEmpty()}",
                            occurredAtMillis = exit.timestamp,
                        )
                    }
                    ApplicationExitInfo.REASON_ANR -> {
                        val trace = runCatching {
                            // Reads at most 16 KiB of the ANR trace, and each read is bounded by
                            // the room left.
                            exit.traceInputStream?.use { raw ->
                                val limit = 16 * 1024
                                val output = ByteArrayOutputStream(limit)
                                val buffer = ByteArray(4096)
                                while (output.size() < limit) {
                                    val count = raw.read(buffer, 0, minOf(buffer.size, limit - output.size()))
                                    if (count < 0) break
                                    output.write(buffer, 0, count)
                                }
                                // The cut at 16 KiB can split a multi-byte character.
                                output.toString(Charsets.UTF_8.name())
                            }.orEmpty()
                        }.getOrDefault("")
                        record(
                            "fatal",
                            "anr",
                            if (trace.isBlank()) {
                                "Android a détecté une application bloquée ; aucune trace n’était disponible."
                            } else {
                                "Android a détecté une application bloquée. Trace ANR limitée à 16 Kio :\n$trace"
                            },
                            occurredAtMillis = exit.timestamp,
                        )
                    }
                    ApplicationExitInfo.REASON_USER_REQUESTED ->
                        record("info", "user_stop", "Processus arrêté par l’utilisateur ou lors d’une installation.", occurredAtMillis = exit.timestamp)
                    else ->
                        record("info", "process_exit", "Fin de processus Android : ${exit.reason}", occurredAtMillis = exit.timestamp)
                }
            }
        // Saving the newest timestamp keeps the next start from reporting the same exits; with no
        // new exits, the previous bound is stored.
        preferences.edit().putLong("last", exits.maxOfOrNull { it.timestamp } ?: since).apply()
    }
}
