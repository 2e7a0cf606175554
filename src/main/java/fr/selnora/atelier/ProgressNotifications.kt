package fr.selnora.atelier

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/** The ongoing notification of work that runs in the foreground (preparation, continuous tracking). */
object ProgressNotifications {
    fun build(ctx: Context, title: String): Notification {
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("progress", "Préparations en cours", NotificationManager.IMPORTANCE_LOW)
        )
        // A tap opens the Activity tab of the launcher screen, as the bubble does.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.putExtra("open_activity", true)?.let {
            PendingIntent.getActivity(ctx, 410, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(ctx, "progress")
            .setSmallIcon(R.drawable.ic_update)
            .setContentTitle(title)
            .setContentIntent(open)
            .setProgress(0, 0, true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()
    }
}
