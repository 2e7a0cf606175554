package fr.selnora.atelier

import android.content.Context
import androidx.work.Data
import fr.selnora.shared.Journal
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class PreparationRunner(
    val applicationContext: Context,
    val inputData: Data,
    val onProgress: (Data) -> Unit,
    val foreground: suspend () -> Unit,
) {
    private val relay = Relay(applicationContext)
    private var progressBatch = ""
    private var progressJob = ""
    private var progressStage = "download"
    private var lastReport = 0L

    private fun report(stage: String, fraction: Double? = null, message: String = "", force: Boolean = false) {
        // The stage is stored before the early returns so publish() sees the current stage even
        // when nothing is sent.
        progressStage = stage
        if (progressBatch.isBlank() || progressJob.isBlank()) return
        // Unforced reports are throttled to one per 2000 ms, so a call 1500 ms after the last send
        // is dropped; lastReport starting at 0 lets the first one through.
        if (!force && System.currentTimeMillis() - lastReport < 2000) return
        lastReport = System.currentTimeMillis()
        // Failures of the progress request are ignored; only a server control instruction interrupts the work.
        val response = runCatching {
            JSONObject(relay.request("/api/support-batches/$progressBatch/progress", "POST", JSONObject()
                .put("job_id", progressJob).put("stage", stage).put("fraction", fraction ?: JSONObject.NULL).put("message", message.take(500))))
        }.getOrNull()
        when (response?.optString("control")) {
            "pause" -> throw TaskPauseSignal(false)
            "force_pause" -> throw TaskPauseSignal(true)
            "cancel" -> throw TaskCancelSignal()
        }
    }

    private var journalMessage = ""
    private fun publish(data: Data) {
        val message = data.getString("message").orEmpty()
        val job = data.getString("job")
        // Only a changed message with a job is journaled, so repeated identical updates log once.
        if (message != journalMessage && job != null) {
            journalMessage = message
            Journal.record("info", "preparation_stage", message, job = job, stage = progressStage)
        }
        RuntimeState.update(applicationContext, data.getString("message") ?: "Préparation", true, data.getString("job"))
        onProgress(data)
        // Local-patch progress is also forwarded to the server, under the same throttle.
        if (progressStage == "local_patch") report(progressStage, message = data.getString("message").orEmpty(), force = false)
    }

    companion object {
        internal val preparationLock = Mutex()
    }
}
