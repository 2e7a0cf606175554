package fr.selnora.atelier

import android.content.Context
import fr.selnora.shared.Journal
import java.io.IOException
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports and alerts: the incidents kept on this phone (failed preparations and installs, errors
 * of the journal) merged with the error reports of the server, and what the user made of them
 * (seen, hidden, sent). Everything lives in the "incidents" preferences: "local" (incidents of the
 * phone), "server" (last report list of the sync), "marks" (per local_id state), and the policy.
 */
object Incidents {
    private const val DAY = 86_400_000L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("incidents", Context.MODE_PRIVATE)
    private fun list(ctx: Context, key: String) =
        runCatching { JSONArray(prefs(ctx).getString(key, "[]")!!).objects() }.getOrDefault(emptyList())
    private fun marks(ctx: Context) = runCatching { JSONObject(prefs(ctx).getString("marks", "{}")!!) }.getOrDefault(JSONObject())
    private fun save(ctx: Context, key: String, value: Any) = prefs(ctx).edit().putString(key, value.toString()).apply()

    @Synchronized
    private fun mark(ctx: Context, localId: String, change: (JSONObject) -> Unit) {
        val marks = marks(ctx)
        change(marks.optJSONObject(localId) ?: JSONObject().also { marks.put(localId, it) })
        // The oldest marks go first once 500 are kept.
        while (marks.length() > 500) marks.remove(marks.keys().next())
        save(ctx, "marks", marks)
    }

    @Synchronized
    private fun keep(ctx: Context, incident: JSONObject) {
        val id = incident.getString("local_id")
        save(ctx, "local", JSONArray((list(ctx, "local").filterNot { it.optString("local_id") == id } + incident).takeLast(200)))
    }

    /** An error of Atelier's own journal as an incident; it names no other app, so it is private. */
    private fun fromEvent(ctx: Context, event: JSONObject) = JSONObject()
        .put("local_id", event.optString("id"))
        .put("kind", "journal")
        .put("package", ctx.packageName)
        .put("time", event.optLong("time"))
        .put("private", true)
        .put("body", event)

    private fun timeOf(report: JSONObject): Long = report.optLong("time").takeIf { it > 0 }
        ?: runCatching { java.time.Instant.parse(report.optString("created_at")).toEpochMilli() }.getOrDefault(0L)

    /** Records a failed step of the preparation or installation of [job] (`id`, `package`). */
    fun local(ctx: Context, job: JSONObject, error: Throwable, stage: String): JSONObject {
        val incident = JSONObject()
            .put("local_id", UUID.randomUUID().toString().replace("-", ""))
            .put("kind", "préparation")
            .put("package", job.optString("package"))
            .put("time", System.currentTimeMillis())
            .put("local", JSONObject().put("error", Journal.redact(error.message ?: error.javaClass.simpleName)).put("stage", stage))
        job.optString("id").takeIf { Regex("[a-f0-9]{32}").matches(it) }?.let { incident.put("job_id", it) }
        keep(ctx, incident)
        return incident
    }

    /** Keeps the report list that the server sent with the sync. */
    fun serverAll(ctx: Context, reports: List<JSONObject>) = save(ctx, "server", JSONArray(reports))

    /**
     * Every incident, newest first: those of the phone, the journal's errors still waiting to be
     * sent, and the server's reports, each server report joined to the incident it came from.
     */
    fun all(ctx: Context): List<JSONObject> {
        val marks = marks(ctx)
        val incidents = LinkedHashMap<String, JSONObject>()
        list(ctx, "local").forEach { incidents[it.optString("local_id")] = it }
        runCatching { Journal.pending(false) }.getOrDefault(emptyList())
            .filter { it.optString("severity") in setOf("error", "fatal") && it.optString("id") !in incidents }
            .forEach { incidents[it.optString("id")] = fromEvent(ctx, it) }
        fun overlay(incident: JSONObject) = incident.apply {
            marks.optJSONObject(optString("local_id"))?.let { mark -> mark.keys().forEach { put(it, mark.get(it)) } }
        }
        incidents.values.forEach(::overlay)
        for (report in list(ctx, "server")) {
            val id = report.optString("id")
            // A report names its incident by the request_id it was sent with, or by the journal event.
            val body = report.optJSONObject("body")
            val links = listOfNotNull(report.optString("request_id"), report.optString("event_id"), body?.optString("request_id"), body?.optString("id"))
                .filter { it.isNotBlank() }
            val incident = incidents.values.firstOrNull { id.isNotBlank() && it.optString("server_id") == id || it.optString("local_id") in links }
                ?: overlay(
                    JSONObject()
                        .put("local_id", "server-$id")
                        .put("kind", "rapport VPS")
                        .put("package", report.optString("package"))
                        .put("job_id", report.optString("job_id"))
                        .put("time", timeOf(report)),
                ).also { incidents[it.getString("local_id")] = it }
            incident.put("report", report).put("server_id", id).put("submitted", true).put("resolved", report.optBoolean("resolved"))
        }
        // Past the retention, an incident is hidden unless the user showed it again.
        val days = days(ctx)
        val now = System.currentTimeMillis()
        incidents.values.forEach {
            val mark = marks.optJSONObject(it.optString("local_id"))
            if (days > 0 && it.optLong("time") > 0 && now - it.optLong("time") > days * DAY && mark?.has("ignored") != true) {
                it.put("ignored", true)
            }
        }
        return incidents.values.sortedByDescending { it.optLong("time") }
    }

    /** Marks [item] as read and returns it as stored now, or null when it is gone. */
    fun markSeen(ctx: Context, item: JSONObject): JSONObject? {
        val id = item.optString("local_id")
        mark(ctx, id) { it.put("seen", true) }
        return all(ctx).firstOrNull { it.optString("local_id") == id }
    }

    /** Hides [incident] from the reports to handle, or shows it again. */
    fun ignore(ctx: Context, incident: JSONObject, ignored: Boolean = true) =
        mark(ctx, incident.optString("local_id")) { it.put("ignored", ignored) }

    fun unreadCount(incidents: List<JSONObject>): Int = incidents.count { !it.optBoolean("seen") && !it.optBoolean("ignored") }

    fun hideRead(ctx: Context): Boolean = prefs(ctx).getBoolean("hide_read", false)

    /** Days after which an incident is hidden by itself; 0 never hides. */
    fun days(ctx: Context): Int = prefs(ctx).getInt("days", 30)

    fun policy(ctx: Context, hideRead: Boolean, days: Int) {
        prefs(ctx).edit().putBoolean("hide_read", hideRead).putInt("days", days).apply()
    }

    /**
     * The report sent to the server, masked like the journal. The private form (a report of
     * Atelier or its engine) carries neither the comment nor the job's journal.
     */
    fun body(incident: JSONObject, comment: String): JSONObject {
        val private = incident.optBoolean("private")
        val body = JSONObject()
            .put("request_id", incident.optString("local_id"))
            .put("package", incident.optString("package"))
            .put("job_id", incident.optString("job_id"))
            .put("kind", incident.optString("kind"))
            .put("time", incident.optLong("time"))
            .put("error", incident.optJSONObject("local")?.optString("error").orEmpty())
            .put("stage", incident.optJSONObject("local")?.optString("stage").orEmpty())
            .put("context", if (private) "private_atelier" else "atelier")
            .put("user_comment", if (private) "" else comment.take(4000))
        incident.optJSONObject("body")?.let { body.put("event", it) }
        if (private) {
            incident.optJSONObject("private_journal")?.let { body.put("private_journal", it) }
        } else {
            body.put("journal", JSONArray(runCatching { Journal.jobTail(incident.optString("job_id")) }.getOrDefault(emptyList())))
        }
        return Journal.clean(body)
    }

    /**
     * Sends [incident] with [comment] and returns the server's report. Without network the report
     * waits in the queue for [flush].
     */
    fun submit(ctx: Context, incident: JSONObject, comment: String): JSONObject {
        val id = incident.optString("local_id")
        val report = try {
            JSONObject(Relay(ctx).request("/api/error-reports", "POST", body(incident, comment)))
        } catch (error: IOException) {
            mark(ctx, id) { it.put("queued", true).put("comment", comment) }
            throw error
        }
        mark(ctx, id) {
            it.put("submitted", true).put("queued", false).put("server_id", report.optString("id")).put("comment", comment).put("report", report)
        }
        return report
    }

    fun markSubmitted(ctx: Context, localId: String, serverId: String, privateMode: Boolean) =
        mark(ctx, localId) { it.put("submitted", true).put("queued", false).put("server_id", serverId).put("private", privateMode) }

    /** Sends the reports that waited for the network; the first failure stops and is thrown. */
    fun flush(ctx: Context) {
        all(ctx).filter { it.optBoolean("queued") && !it.optBoolean("submitted") }
            .forEach { submit(ctx, it, it.optString("comment")) }
    }

    /**
     * Keeps on the phone, with their time, the journal's errors that the server accepted as
     * diagnostics, since the journal lets them go once acknowledged.
     */
    fun rememberDiagnosticTimes(ctx: Context, events: List<JSONObject>, accepted: List<JSONObject>) {
        val byId = accepted.associateBy { it.optString("event_id") }
        events.filter { it.optString("severity") in setOf("error", "fatal") && it.optString("id") in byId }.forEach { event ->
            keep(ctx, fromEvent(ctx, event).put("diagnostic_time", System.currentTimeMillis()))
            mark(ctx, event.optString("id")) { mark ->
                mark.put("submitted", true)
                byId.getValue(event.optString("id")).optString("report_id").takeIf { it.isNotBlank() }?.let { mark.put("server_id", it) }
            }
        }
    }

    /** An installation that Android left for later: the prepared APK stays ready to install. */
    fun expectedInstallation(report: JSONObject): Boolean =
        report.optJSONObject("local")?.optString("stage").orEmpty().lowercase(Locale.ROOT).contains("install")
}
