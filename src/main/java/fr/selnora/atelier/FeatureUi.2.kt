package fr.selnora.atelier

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
internal fun AppIcon(pkg: String, relay: Relay, size: Dp = 44.dp) {
    // Keyed on pkg, so the icon reloads when the package changes. The generic icon shows while the
    // bitmap is null.
    val bitmap by produceState<Bitmap?>(null, pkg) {
        value = withContext(Dispatchers.IO) { loadAppIcon(relay, pkg) }
    }
    bitmap?.let {
        Image(bitmap = it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(size))
    } ?: Icon(Icons.Outlined.Apps, null, Modifier.size(size))
}

@Composable
internal fun TaskProgress(job: JSONObject, details: Boolean = false) {
    // A missing telemetry object becomes empty, so every has() check below is false.
    val t = job.optJSONObject("telemetry") ?: JSONObject()
    // When telemetry has no "label", the job's own "progress" string is shown instead.
    val label = t.optString("label", job.optString("progress"))
    val status = job.optString("status")
    Text(jobLabel(status), style = MaterialTheme.typography.titleMedium)
    if (label.isNotBlank()) Text(label, style = MaterialTheme.typography.bodyMedium)
    if (status == "ready") {
        Text("VPS · préparation terminée", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        Text("Téléphone · téléchargement puis signature à suivre", style = MaterialTheme.typography.bodySmall)
    } else if (job.optString("status") in listOf("running", "prepared")) {
        // -1 means no fraction. A running job then gets an indeterminate bar, and a prepared job
        // gets no bar.
        val fraction = t.optDouble("fraction", -1.0)
        if (fraction >= 0) {
            LinearProgressIndicator(
                { fraction.toFloat().coerceIn(0f, 1f) },
                Modifier.fillMaxWidth(),
            )
            Text(
                "${(fraction * 100).toInt()} %" + if (t.optBoolean("estimated", true) && fraction < 1) " · progression estimée" else "",
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (job.optString("status") == "running") {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
    if (t.has("patches_done")) Text(
        t.optInt("patches_done").toString() + " patchs terminés" +
            if (t.optInt("patches_total") > 0) " · " + t.optInt("patches_total") + " choisis, dépendances comprises séparément" else "",
        style = MaterialTheme.typography.bodySmall,
    )
    if (t.has("queue_position")) Text("Position dans la file : ${t.optInt("queue_position")}")
    if (t.has("elapsed_seconds")) Text(
        "Temps écoulé : ${duration(t.optLong("elapsed_seconds"))}",
        style = MaterialTheme.typography.bodySmall,
    )
    // If eta_seconds is JSON null or absent, a running job shows the calibrating message instead.
    if (!t.isNull("eta_seconds") && t.has("eta_seconds")) Text(
        "Temps restant estimé : ${duration(t.optLong("eta_seconds"))}",
        style = MaterialTheme.typography.bodySmall,
    ) else if (job.optString("status") == "running") Text(
        "Estimation en cours de calibrage",
        style = MaterialTheme.typography.bodySmall,
    )
    if (details) {
        t.optJSONObject("resources")?.let {
            Text("Mémoire du traitement : ${it.optString("MemUsage")}")
            Text("CPU : ${it.optString("CPUPerc")}")
        }
        if (t.has("free_disk_bytes")) {
            // This divides by 1024³, so 5368709120 bytes shows as 5.0 Go.
            val gb = t.optLong("free_disk_bytes") / (1024.0 * 1024 * 1024)
            Text("Disque libre VPS : ${"%.1f".format(gb)} Go")
        }
        if (!t.isNull("current_patch") && t.optString("current_patch").isNotBlank() && t.optString("current_patch") != "null") {
            Text("Dernier patch terminé : ${t.optString("current_patch")}")
        }
        if (t.has("heartbeat")) {
            val date = SimpleDateFormat("HH:mm:ss", Locale.FRANCE)
                .format(Date(t.optLong("heartbeat") * 1000))
            Text("Dernière mesure : $date")
        }
    }
    if (job.optString("status") == "failed") Text(
        job.optString("reason").take(300),
        color = MaterialTheme.colorScheme.error,
    )
}

/**
 * 125 gives "2 min 5 s". There is no hour unit, so 3700 gives "61 min 40 s". Negative input stays
 * in seconds.
 */
internal fun duration(seconds: Long): String {
    if (seconds < 60) return "$seconds s"
    val m = seconds / 60
    val s = seconds % 60
    return "$m min $s s"
}

/** Trimmed string value of [key], or null when absent, JSON null, blank or the literal "null". */
internal fun preparationReportValue(report: JSONObject, key: String): String? =
    report.opt(key)
        ?.takeUnless { it == JSONObject.NULL }
        ?.toString()
        ?.trim()
        ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
