package fr.selnora.atelier

import android.app.Activity
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Any exception from work shows its message, or a fallback text, on the UI thread, then closes the
 * activity.
 */
fun CoroutineScope.launchSafe(activity: Activity, work: suspend () -> Unit): Job = launch {
    try { work() } catch (exc: Exception) {
        activity.runOnUiThread {
            Toast.makeText(activity, exc.message ?: "Mise à jour indisponible", Toast.LENGTH_LONG).show()
            activity.finish()
        }
    }
}
