/*
 * Runs a single-owner diagnostic automation channel: each request passed to execute is handled on
 * the main thread and checked for protocol, the opt-in setting, device lock, owner and session
 * before being routed to catalog listing, navigation, control actions or background step jobs.
 * Screens call bind, register and remove, so the object holds the current route, the navigation
 * callbacks and every live AgentControl grouped by id. A shared revision counter rises on UI
 * changes and actions, so callers can detect stale views through since and if_revision. Jobs
 * advance one posted step at a time and recheck authorization before each step.
 */
package fr.selnora.atelier

import android.app.KeyguardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object AtelierAgent {
    const val PROTOCOL = 1
    /**
     * Starts at 1 and only grows, so a caller that omits since (read as -1) always sees changed as
     * true.
     */
    private val revision = AtomicLong(1)
    private val controls = ConcurrentHashMap<String, AgentControl>()
    private val duplicates = ConcurrentHashMap.newKeySet<String>()
    /**
     * Holds every registered instance per id, while controls keeps one representative; resolve
     * reads only this map.
     */
    private val instances = ConcurrentHashMap<String, MutableSet<AgentControl>>()
    /**
     * Maps a session token to its owner and its expiry in elapsedRealtime milliseconds.
     */
    private val sessions = ConcurrentHashMap<String, Pair<String, Long>>()
    /**
     * Job status objects are mutated in place by advance, verify and authorize, so job.status
     * returns a copy of live progress.
     */
    private val jobs = ConcurrentHashMap<String, JSONObject>()
    /**
     * Ties each job to the session that may query or cancel it.
     */
    private val jobSessions = ConcurrentHashMap<String, String>()
    // Replies to act/navigate/run, keyed by "session:id", so a repeated request is replayed instead of re-run.
    private val requests = linkedMapOf<String, JSONObject>()
    /**
     * Act, navigate and every job step are refused while this is false.
     */
    @Volatile var foreground = false
    /**
     * Exposed only as a boolean (non-blank) in state and catalog.
     */
    @Volatile var simulation: String = ""
    private var route = "applications"
    private var navigator: ((String) -> Boolean)? = null
    private var back: (() -> Unit)? = null
    private var context: Context? = null
    /**
     * Dispatch and all job steps run on this main-looper handler, so job steps and request
     * handling never overlap each other.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun init(context: Context) { this.context = context.applicationContext }
    /**
     * The opt-in flag defaults to false and is read on every request except capabilities and
     * before each job step.
     */
    fun enabled(context: Context): Boolean = context.getSharedPreferences("agent-diagnostic", Context.MODE_PRIVATE).getBoolean("enabled", false)
    fun enable(context: Context, value: Boolean) {
        context.getSharedPreferences("agent-diagnostic", Context.MODE_PRIVATE).edit().putBoolean("enabled", value).apply()
        // Running jobs are only flagged here; each one stops at its next authorize check with
        // status cancelled.
        if (!value) {
            sessions.clear()
            jobs.values.filter { it.optString("status") == "running" }.forEach { it.put("cancelled", true) }
        }
        revision.incrementAndGet()
    }

    fun bind(current: String, navigate: (String) -> Boolean, onBack: () -> Unit) {
        // Revision rises only on a real route change, but the callbacks are replaced on every
        // call.
        if (route != current) revision.incrementAndGet()
        route = current
        navigator = navigate
        back = onBack
    }

    fun register(control: AgentControl) {
        val group = instances.getOrPut(control.id) { ConcurrentHashMap.newKeySet() }
        group += control
        // A second live instance under the same id marks it duplicated, and controls then points
        // at the newest instance.
        if (group.size > 1) duplicates += control.id
        controls[control.id] = control
        revision.incrementAndGet()
    }

    fun remove(control: AgentControl) {
        val group = instances[control.id]
        group?.remove(control)
        if (group.isNullOrEmpty()) {
            instances.remove(control.id)
            controls.remove(control.id)
        } else controls[control.id] = group.first()
        if ((group?.size ?: 0) <= 1) duplicates.remove(control.id)
        revision.incrementAndGet()
    }

    fun changed() { revision.incrementAndGet() }

    /**
     * Prefers the first visible instance, otherwise any instance; ambiguity is true only when two
     * or more are visible at once. Three instances with two visible return the first visible one
     * and true; an unknown id returns null and false.
     */
    private fun resolve(id: String): Pair<AgentControl?, Boolean> {
        val group = instances[id]?.toList().orEmpty()
        val visible = group.filter { it.visible() }
        return (visible.firstOrNull() ?: group.firstOrNull()) to (visible.size > 1)
    }

    /**
     * Controls are sorted by id, and any id whose resolved control yields no description is left
     * out.
     */
    fun state(): JSONObject = JSONObject().put("route", route).put("foreground", foreground).put("simulation", simulation.isNotBlank()).put("controls", JSONArray(instances.keys.sorted().mapNotNull { id -> resolve(id).let { r -> r.first?.describe()?.put("ambiguous", r.second) } }))

    fun execute(context: Context, request: JSONObject, reply: (JSONObject) -> Unit) {
        init(context)
        // Taken on the calling thread, so duration_ms includes the wait in the main-thread queue.
        val started = SystemClock.elapsedRealtime()
        handler.post {
            // Any exception thrown while dispatching becomes INVALID_REQUEST, carrying only the
            // exception's class name.
            val result = runCatching { dispatch(context, request) }.getOrElse { JSONObject().put("ok", false).put("error", "INVALID_REQUEST").put("message", it.javaClass.simpleName) }
            result.put("protocol", PROTOCOL).put("revision", revision.get()).put("duration_ms", SystemClock.elapsedRealtime() - started)
            reply(result)
        }
    }

    private fun dispatch(context: Context, request: JSONObject): JSONObject {
        val op = request.optString("op")
        val args = request.optJSONObject("args") ?: JSONObject()
        // A request without a protocol field defaults to the current one and passes.
        if (request.optInt("protocol", PROTOCOL) != PROTOCOL) return fail("PROTOCOL_MISMATCH")
        // Capabilities is answered before the enabled, lock and owner checks, so it works while
        // diagnostics are off.
        if (op == "capabilities") return JSONObject().put("ok", true).put("package", context.packageName).put("enabled", enabled(context)).put("operations", JSONArray(listOf("session.open", "session.close", "catalog", "state", "navigate", "act", "run", "job.status", "job.cancel"))).put("transport", "adb_dump").put("max_request_bytes", 16_384).put("max_steps", 30)
        if (!enabled(context)) return fail("DIAGNOSTICS_DISABLED")
        // A locked device ends every session, not just the caller's.
        if (context.getSystemService(KeyguardManager::class.java).isDeviceLocked) { sessions.clear(); return fail("DEVICE_LOCKED") }
        val owner = request.optString("owner").take(128).ifBlank { return fail("OWNER_REQUIRED") }
        if (op == "session.open") {
            val now = SystemClock.elapsedRealtime()
            // Expired sessions are purged first; a live session of any other owner blocks, while
            // the same owner may open several.
            sessions.entries.removeIf { it.value.second < now }
            if (sessions.values.any { it.first != owner }) return fail("DEVICE_IN_USE")
            val session = UUID.randomUUID().toString()
            // Thirty minutes, 1_800_000 ms, matching the 1800 seconds reported.
            sessions[session] = owner to (now + 1_800_000)
            return JSONObject().put("ok", true).put("session", session).put("expires_in", 1800)
        }
        val session = request.optString("session")
        val active = sessions[session] ?: return fail("SESSION_REQUIRED")
        // A token presented by the wrong owner or after expiry is removed, so the next attempt
        // gets SESSION_REQUIRED.
        if (active.first != owner || active.second < SystemClock.elapsedRealtime()) { sessions.remove(session); return fail("SESSION_EXPIRED") }
        // Each accepted request slides the expiry another thirty minutes forward.
        sessions[session] = owner to (SystemClock.elapsedRealtime() + 1_800_000)
        if (op == "session.close") { sessions.remove(session); jobSessions.filterValues { it == session }.keys.forEach { jobs[it]?.put("cancelled", true) }; return JSONObject().put("ok", true) }
        val id = request.optString("id")
        // The key combines session and id, so equal ids from different sessions never collide.
        val key = session + ":" + id
        if (op in listOf("act", "navigate", "run")) {
            if (id.isBlank()) return fail("REQUEST_ID_REQUIRED")
            // The stored reply is copied before replayed is added, so the cached entry stays
            // unchanged.
            requests[key]?.let { return JSONObject(it.toString()).put("replayed", true) }
        }
        return when (op) {
            "state", "catalog" -> catalog(args)
            "navigate" -> if (!foreground) return fail("EXTERNAL_UI_REQUIRED") else {
                val target = args.optString("route")
                // "back" always reports success; any other route succeeds only when the navigator
                // returns true, which also bumps the revision.
                if (target == "back") { back?.invoke(); JSONObject().put("ok", true).put("performed", true) }
                else navigator?.invoke(target).takeIf { it == true }?.also { revision.incrementAndGet() }?.let { JSONObject().put("ok", true).put("performed", true).put("route", target) } ?: fail("UNKNOWN_OR_UNAVAILABLE_ROUTE")
            }
            "act" -> perform(args)
            "run" -> startRun(context, args, session, owner)
            "job.status" -> jobs[args.optString("job_id")].takeIf { jobSessions[args.optString("job_id")] == session }?.let { JSONObject(it.toString()) } ?: fail("JOB_NOT_FOUND")
            "job.cancel" -> jobs[args.optString("job_id")].takeIf { jobSessions[args.optString("job_id")] == session }?.also { it.put("cancelled", true) }?.let { JSONObject().put("ok", true) } ?: fail("JOB_NOT_FOUND")
            else -> fail("UNKNOWN_OPERATION")
        }.also {
            // Failure replies are cached too, so resending the same id replays the error instead
            // of retrying. Entries beyond 100 are dropped oldest-inserted first.
            if (op in listOf("act", "navigate", "run")) { requests[key] = JSONObject(it.toString()); while (requests.size > 100) requests.remove(requests.keys.first()) }
        }
    }

    private fun catalog(args: JSONObject): JSONObject {
        val state = state()
        val query = args.optString("query").lowercase()
        // The query matches anywhere in a control's lowercased JSON text, covering keys as well as
        // values.
        val all = state.getJSONArray("controls").objects().filter { query.isBlank() || it.toString().lowercase().contains(query) }
        val offset = args.optInt("offset", 0).coerceAtLeast(0)
        val limit = args.optInt("limit", 30).coerceIn(1, 100)
        val fields = args.optJSONArray("fields")?.strings().orEmpty()
        // Naming any top-level field disables id filtering; otherwise only controls whose id is
        // listed are kept.
        val filtered = if (fields.isEmpty() || fields.any { it in listOf("controls", "route", "foreground", "simulation", "total") }) all else all.filter { it.optString("id") in fields }
        val page = filtered.drop(offset).take(limit)
        // With 45 matches, offset 0 and limit 30 give 30 controls and next_offset 30; offset 30
        // gives 15 and no next_offset, because 45 is not less than 45.
        return JSONObject().put("ok", true).put("route", route).put("foreground", foreground).put("simulation", simulation.isNotBlank()).put("total", filtered.size).put("controls", JSONArray(page)).put("changed", args.optLong("since", -1) != revision.get()).also { if (page.size + offset < filtered.size) it.put("next_offset", offset + page.size) }
    }

    private fun perform(args: JSONObject): JSONObject {
        if (!foreground) return fail("EXTERNAL_UI_REQUIRED")
        // The checks run in this order, so a stale revision is reported before any problem with
        // the target.
        if (args.has("if_revision") && args.optLong("if_revision") != revision.get()) return fail("STALE_STATE")
        val (control, ambiguous) = resolve(args.optString("target"))
        if (ambiguous) return fail("CONTROL_AMBIGUOUS")
        val target = control ?: return fail("CONTROL_NOT_FOUND")
        if (!target.visible()) return fail("CONTROL_NOT_VISIBLE")
        if (!target.enabled) return fail("CONTROL_DISABLED")
        val action = args.optString("action", "click")
        if (action !in target.actions) return fail("UNSUPPORTED_ACTION")
        // Toggle-like kinds need a JSON boolean, so the string "true" is rejected.
        if (action == "set" && target.kind in listOf("switch", "checkbox", "toggle") && args.opt("value") !is Boolean) return fail("INVALID_VALUE_TYPE")
        target.perform(action, args.opt("value"))
        revision.incrementAndGet()
        return JSONObject().put("ok", true).put("performed", true).put("target", target.id).put("action", action)
    }

    private fun startRun(context: Context, args: JSONObject, session: String, owner: String): JSONObject {
        val steps = args.optJSONArray("steps") ?: return fail("STEPS_REQUIRED")
        // Only the count and the object shape are checked here; bad step content later shows up as
        // a failed job.
        if (steps.length() !in 1..30) return fail("INVALID_STEP_COUNT")
        if ((0 until steps.length()).any { steps.optJSONObject(it) == null }) return fail("INVALID_STEP")
        val id = UUID.randomUUID().toString()
        val job = JSONObject().put("ok", true).put("job_id", id).put("status", "running").put("completed", 0).put("total", steps.length())
        jobs[id] = job
        jobSessions[id] = session
        // Evicts non-running jobs in map iteration order, stopping once only running jobs remain,
        // so more than 20 can be kept.
        while (jobs.size > 20) jobs.entries.firstOrNull { it.value.optString("status") != "running" }?.let { jobs.remove(it.key); jobSessions.remove(it.key) } ?: break
        // The first step is posted, so the reply returns before any step runs.
        handler.post { advance(steps, job, session, context, owner, 0) }
        return JSONObject().put("ok", true).put("performed", true).put("job_id", id).put("status", "running")
    }

    private fun advance(array: JSONArray, job: JSONObject, session: String, context: Context, owner: String, index: Int) {
        runCatching {
            // These returns leave advance itself, because runCatching is inline.
            if (!authorize(session, job, context, owner)) return
            if (index >= array.length()) { job.put("status", "completed").put("state", state()); return }
            val step = array.getJSONObject(index)
            // "op" wins over "action". The step goes to perform with its operation as its action; an
            // "act" step keeps its own action key, and the step supplies target and value.
            val action = step.optString("op", step.optString("action"))
            if (action == "wait" || action == "assert") {
                // Default 5 seconds, clamped to between 0 and 30 seconds.
                val deadline = SystemClock.elapsedRealtime() + step.optLong("timeout_ms", 5_000).coerceIn(0, 30_000)
                verify(step, job, index, deadline, session, context, owner, array)
                return
            }
            val result = when (action) {
                "navigate" -> { val r = step.optString("route"); if (r == "back") { back?.invoke(); JSONObject().put("ok", true) } else if (navigator?.invoke(r) == true) JSONObject().put("ok", true) else fail("ROUTE_BLOCKED") }
                "click", "long_click", "set", "text", "act" -> perform(if (action == "act") step else JSONObject(step.toString()).put("action", action))
                else -> fail("UNKNOWN_OPERATION")
            }
            // A failed step ends the chain, keeping completed at the number of earlier successful
            // steps.
            if (!result.optBoolean("ok")) { job.put("status", "failed").put("failed_step", index).put("error", result.optString("error")); return }
            job.put("completed", index + 1)
            // Steps are spaced 100 ms apart so the UI can settle after each one.
            handler.postDelayed({ advance(array, job, session, context, owner, index + 1) }, 100)
        }.onFailure { job.put("status", "failed").put("failed_step", index).put("error", "INVALID_STEP").put("error_type", it.javaClass.simpleName) }
    }

    private fun verify(step: JSONObject, job: JSONObject, index: Int, deadline: Long, session: String, context: Context, owner: String, array: JSONArray) {
        runCatching {
            if (!authorize(session, job, context, owner)) return
            val target = step.optString("target")
            val field = step.optString("field", "visible")
            // With a blank target and field route, the current route is compared; otherwise the
            // resolved control's described field, visible by default.
            val actual = if (target.isBlank() && field == "route") route else resolve(target).first?.describe()?.opt(field)
            val expected = step.opt("equals") ?: true
            // Matching also by string form lets 3 equal "3"; a missing control gives null and
            // never matches.
            if (actual == expected || actual?.toString() == expected.toString()) {
                job.put("completed", index + 1)
                // A passing check advances at once, without the 100 ms spacing.
                advance(array, job, session, context, owner, index + 1)
            } else if (SystemClock.elapsedRealtime() >= deadline) {
                job.put("status", "failed").put("failed_step", index).put("error", "ASSERTION_FAILED").put("field", field)
            } else handler.postDelayed({ verify(step, job, index, deadline, session, context, owner, array) }, 100)
        }.onFailure { job.put("status", "failed").put("failed_step", index).put("error", "INVALID_STEP").put("error_type", it.javaClass.simpleName) }
    }

    /**
     * The order of the checks decides the reported reason, with cancellation first; unlike
     * dispatch, this neither removes nor extends the session.
     */
    private fun authorize(session: String, job: JSONObject, context: Context, owner: String): Boolean {
        val active = sessions[session]
        val reason = when {
            job.optBoolean("cancelled") -> "CANCELLED"
            !enabled(context) -> "DIAGNOSTICS_DISABLED"
            context.getSystemService(KeyguardManager::class.java).isDeviceLocked -> "DEVICE_LOCKED"
            active == null || active.first != owner || active.second < SystemClock.elapsedRealtime() -> "SESSION_EXPIRED"
            !foreground -> "EXTERNAL_UI_REQUIRED"
            else -> ""
        }
        if (reason.isNotBlank()) {
            job.put("status", if (reason == "CANCELLED") "cancelled" else "failed").put("error", reason)
            return false
        }
        return true
    }

    /**
     * The same reason goes into both error and blocked_reason.
     */
    private fun fail(reason: String) = JSONObject().put("ok", false).put("performed", false).put("error", reason).put("blocked_reason", reason)
}
