/*
 * Sends pending journal events and ready incidents to a relay endpoint, and can first pull logged
 * events from a separate engine app through a bound Messenger service. flush runs only when auto
 * diagnostics are on and no other flush is running. It then submits incidents, posts journal
 * events and acknowledges the ones the relay accepted. engineLogs binds the engine, sends a
 * request, imports the events in the reply, sends their ids back to the engine and unbinds, all
 * within four seconds.
 */
package fr.selnora.atelier

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

import fr.selnora.shared.Journal

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

object Diagnostics {
    /**
     * The setting defaults to "true", so diagnostics are on until the vault holds some other
     * value.
     */
    fun enabled(ctx: Context) = Vault(ctx).get("auto_diagnostics", "true") == "true"

    /**
     * Set while a flush is in progress and cleared in the finally block, so every return path
     * inside the try releases it.
     */
    private val flushing = AtomicBoolean(false)

    /**
     * Sends pending journal events to the relay, optionally collecting the engine's logs first.
     * Only one flush runs at a time.
     */
    suspend fun flush(ctx: Context, collectEngine: Boolean = false) {
        // If enabled is false, the check stops before compareAndSet runs, so the flag is never
        // taken.
        if (!enabled(ctx) || !flushing.compareAndSet(false, true)) return
        try {
            if (collectEngine) {
                runCatching { engineLogs(ctx) }
            }
            val relay = Relay(ctx)
            // Without a stored token nothing is sent, and the finally block still clears the flag.
            if (relay.vault.get("token").isEmpty()) return
            // Submit incidents that have a job id but haven't been submitted yet.
            for (incident in Incidents.all(ctx).filter {
                !it.optBoolean("submitted") && it.optString("job_id").isNotBlank()
            }) {
                runCatching { Incidents.submit(ctx, incident, incident.optString("comment")) }
            }

            // Minor events are included at most once a day.
            val prefs = ctx.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
            // The window is 86,400,000 ms; with no stored time the default 0 makes it open on the
            // first flush.
            val minorOpen = System.currentTimeMillis() - prefs.getLong("minor_sent", 0) > 24 * 60 * 60 * 1000L
            val events = Journal.pending(minorOpen)
            if (events.isEmpty()) return
            val response = withContext(Dispatchers.IO) {
                relay.request(
                    "/api/client-diagnostics",
                    "POST",
                    JSONObject().put("events", JSONArray(events)),
                )
            }
            // Only the accepted entries are acknowledged, so events the relay did not list stay
            // pending for the next flush.
            val accepted = JSONObject(response).getJSONArray("accepted").objects()
            Incidents.rememberDiagnosticTimes(ctx, events, accepted)
            Journal.acknowledge(accepted.map { it.getString("event_id") }.toSet())
            // The daily window restarts only when a warning-severity event actually went out in
            // this batch.
            if (minorOpen && events.any { it.optString("severity") == "warning" }) {
                prefs.edit().putLong("minor_sent", System.currentTimeMillis()).apply()
            }
        } catch (_: CancellationException) {
            // A new CancellationException is thrown so cancellation still reaches the caller
            // instead of falling into the general Exception catch below.
            throw CancellationException()
        } catch (_: Exception) {
            // Events that weren't acknowledged stay pending.
        } finally {
            flushing.set(false)
        }
    }

    /**
     * Asks the engine service for its logged events, imports them into the journal and
     * acknowledges their ids. Gives up after four seconds.
     */
    suspend fun engineLogs(ctx: Context) =
        withTimeoutOrNull(4000) {
            suspendCancellableCoroutine<Unit> { cont ->
                var connection: ServiceConnection? = null
                var bound = false
                // finish may be reached from several callbacks, so it unbinds at most once and
                // resumes only while the continuation is still active.
                fun finish() {
                    if (bound) {
                        runCatching { connection?.let(ctx::unbindService) }
                        bound = false
                    }
                    if (cont.isActive) cont.resume(Unit)
                }
                // Replies are handled on the main looper; message 5 carries the engine's events as
                // a JSON array string under "events".
                val replies = Messenger(
                    Handler(Looper.getMainLooper()) { message ->
                        if (message.what == 5) {
                            // A missing or unparsable payload becomes an empty array, so nothing
                            // is imported and an empty id list is sent back.
                            val events = runCatching {
                                JSONArray(message.data.getString("events", "[]"))
                            }.getOrDefault(JSONArray())
                            events.objects().forEach(Journal::importEvent)
                            // Acknowledge the ids that were imported.
                            message.replyTo?.let { replyTo ->
                                runCatching {
                                    // Message 7 tells the engine which event ids were taken in.
                                    replyTo.send(Message.obtain(null, 7).apply {
                                        data = Bundle().apply {
                                            putString("ids", JSONArray(events.objects().map { it.optString("id") }).toString())
                                        }
                                    })
                                }
                            }
                            finish()
                        }
                        true
                    },
                )
                val conn = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                        runCatching {
                            // Message 6 asks the engine for its events; replyTo routes the answer
                            // to the replies handler.
                            Messenger(binder).send(Message.obtain(null, 6).apply {
                                replyTo = replies
                            })
                        }.onFailure { finish() }
                    }
                    override fun onServiceDisconnected(name: ComponentName) = finish()
                    override fun onNullBinding(name: ComponentName) = finish()
                }
                connection = conn
                cont.invokeOnCancellation {
                    if (bound) runCatching { ctx.unbindService(conn) }
                }
                // The engine is bound only when its package is signed with the same certificate as
                // this app; otherwise the call finishes without contacting it.
                if (ctx.packageManager.checkSignatures(ctx.packageName, "fr.selnora.atelierpatch.engine") !=
                    PackageManager.SIGNATURE_MATCH
                ) {
                    finish()
                    return@suspendCancellableCoroutine
                }
                val intent = Intent().setComponent(
                    ComponentName("fr.selnora.atelierpatch.engine", "fr.selnora.engine.EngineService"),
                )
                // If binding fails, finish resumes right away with nothing imported.
                bound = ctx.bindService(intent, conn, Context.BIND_AUTO_CREATE)
                if (!bound) finish()
            }
        }
}
