/*
 * Queues preference updates per API path in the vault, keeping only the latest body for each path,
 * and sends them with PUT when flushed. Paths the server rejects with 400, 404, 409 or 422 get a
 * message in the "preference-sync-errors" preferences. Later flushes skip those paths until
 * queue() is called for them again, which clears the error. The methods are synchronized on the
 * instance, so queueing and flushing do not interleave.
 */
package fr.selnora.atelier

import android.content.Context
import fr.selnora.shared.Journal
import org.json.JSONObject

class PreferencesSync(val ctx: Context) {
    private val vault = Vault(ctx)
    private val relay = Relay(ctx)
    private val errors = ctx.getSharedPreferences("preference-sync-errors", Context.MODE_PRIVATE)

    /**
     * Returns one stored error message, or an empty string when there is none.
     */
    fun error(): String = errors.all.values.filterIsInstance<String>().firstOrNull().orEmpty()
    @Synchronized fun queue(path: String, body: JSONObject) {
        errors.edit().remove(path).apply()
        // The /api/me body is also saved locally as settings right away, before any upload.
        if (path == "/api/me") vault.set("settings", body.toString())
        vault.set("pending_preferences", JSONObject(vault.get("pending_preferences", "{}")).apply { put(path, body) }.toString())
    }
    @Synchronized fun pending(): Boolean = JSONObject(vault.get("pending_preferences", "{}")).length() > 0
    @Synchronized fun flush() {
        val stored = JSONObject(vault.get("pending_preferences", "{}"))
        // Keys are copied into a list first because entries are removed from stored inside the
        // loop.
        stored.keys().asSequence().toList().forEach { path ->
            if (!errors.contains(path)) try {
                relay.request(path, "PUT", stored.getJSONObject(path))
                stored.remove(path)
                // Saved after each success, so if a later path throws, the paths already sent stay
                // off the queue.
                vault.set("pending_preferences", stored.toString())
                errors.edit().remove(path).apply()
            } catch (error: RelayHttpException) {
                // Client-side rejections are parked instead of retried
                if (error.statusCode !in listOf(400, 404, 409, 422)) throw error
                // Any other status is rethrown above, leaving that entry queued; here the server
                // message loses any 20 hex characters followed by "::".
                val message = "Configuration à vérifier : " + (error.message ?: "").replace(Regex("[a-f0-9]{20}::"), "")
                errors.edit().putString(path, message).commit()
                Journal.record("warning", "preference_rejected", message)
            }
        }
    }
}
