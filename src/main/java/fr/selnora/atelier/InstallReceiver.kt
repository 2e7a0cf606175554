/*
 * Handles package-change and boot broadcasts off the main thread. goAsync keeps the broadcast
 * pending while an IO coroutine reconciles ready updates and refreshes the widget. After the app's
 * own package is replaced, or after boot, it also restores the tracking watchdog.
 */
package fr.selnora.atelier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Réconcilie les mises à jour prêtes et le widget après un changement de paquet ou un démarrage. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val removed = intent.action == Intent.ACTION_PACKAGE_REMOVED ||
                    intent.action == Intent.ACTION_PACKAGE_FULLY_REMOVED
                // A removal flagged as part of a replacement is skipped entirely.
                if (removed && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return@launch
                if (removed) delay(350)
                ReadyUpdates.reconcile(ctx)
                QuickWidget.refresh(ctx)
                if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED ||
                    intent.action == Intent.ACTION_BOOT_COMPLETED)
                    TrackingWatchdog.restore(ctx, false, true)
            } finally {
                // Runs on the early return and on exceptions alike, so the pending broadcast is
                // always released.
                pending.finish()
            }
        }
    }
}
