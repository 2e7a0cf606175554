/*
 * Passes Shizuku install result broadcasts to ShizukuSupport.result on an IO coroutine, and keeps
 * the broadcast alive with goAsync until that call returns.
 */
package fr.selnora.atelier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShizukuInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ShizukuSupport.result(context.applicationContext, intent)
            } finally {
                // Because this is in finally, the broadcast is released even when result throws.
                pending.finish()
            }
        }
    }
}
