/*
 * Shows a home-screen widget with the current runtime stage, the number of pending ready updates
 * and the last sync time, plus two buttons that open MainActivity. Both system callbacks and
 * outside callers such as RuntimeState go through refresh. refresh reads the runtime snapshot, the
 * colour scheme and the ready directory once, then builds the same views for every placed widget.
 * Only the click intents differ per widget id.
 */
package fr.selnora.atelier

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class QuickWidget : AppWidgetProvider() {
    /**
     * The passed ids are ignored because refresh looks up and redraws every placed instance
     * itself.
     */
    override fun onUpdate(ctx: Context, manager: AppWidgetManager, ids: IntArray) {
        refresh(ctx)
    }

    override fun onAppWidgetOptionsChanged(
        ctx: Context,
        manager: AppWidgetManager,
        id: Int,
        options: Bundle,
    ) {
        refresh(ctx)
    }

    companion object {
        /**
         * Uses the application context so any caller's context works. It returns before any file
         * or preference read when no widget is placed.
         */
        fun refresh(ctx: Context) {
            val app = ctx.applicationContext
            val manager = AppWidgetManager.getInstance(app)
            val ids = manager.getAppWidgetIds(ComponentName(app, QuickWidget::class.java))
            if (ids.isEmpty()) return
            val snapshot = RuntimeState.current(app)
            val scheme =
                Appearance.scheme(app, Appearance.dark(app))
            // Counts .json files in filesDir/ready whose entry is neither installed nor
            // superseded. Unreadable or malformed files count as not ready, and a missing
            // directory gives 0.
            val ready = File(app.filesDir, "ready").listFiles()?.count {
                it.extension == "json" &&
                        runCatching {
                            val entry = JSONObject(it.readText())
                            !entry.optBoolean("installed") && !entry.optBoolean("superseded")
                        }.getOrDefault(false)
            } ?: 0
            val sync = snapshot.optLong("sync")
            // A sync time of 0 or an absent one shows a dash. Otherwise the time is formatted as
            // hours and minutes in the French locale, for example 14:05.
            val syncText =
                if (sync > 0L) SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(sync)) else "—"
            ids.forEach { id ->
                val views = RemoteViews(app.packageName, R.layout.quick_widget)
                // Falls back to "En veille" when the snapshot has no stage, and is cut to 100
                // characters so a long stage cannot overflow the layout.
                val stage = snapshot.optString("stage", "En veille").take(100)
                views.setTextViewText(R.id.widget_stage, stage)
                views.setTextViewText(R.id.widget_detail, "$ready mise(s) à jour prête(s) · synchro $syncText")
                views.setTextColor(R.id.widget_stage, scheme.onSurface.toArgb())
                views.setTextColor(R.id.widget_detail, scheme.onSurfaceVariant.toArgb())
                views.setInt(R.id.widget_root, "setBackgroundColor", scheme.surface.toArgb())
                listOf(R.id.widget_prepare, R.id.widget_open).forEach {
                    views.setTextColor(it, scheme.primary.toArgb())
                }
                views.setOnClickPendingIntent(
                    R.id.widget_prepare,
                    pending(app, id, "prepare"),
                )
                views.setOnClickPendingIntent(
                    R.id.widget_open,
                    pending(app, id, "open"),
                )
                manager.updateAppWidget(id, views)
            }
        }

        /**
         * Builds the activity intent for one button. The action becomes "widget-prepare" or
         * "widget-open", and prepare sets the quick_prepare extra while every other action sets
         * open_activity. NEW_TASK is needed to start an activity from outside one, and CLEAR_TOP
         * with SINGLE_TOP reuses a running MainActivity.
         */
        private fun pending(ctx: Context, id: Int, action: String): PendingIntent {
            val intent =
                Intent(ctx, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
                    .setAction("widget-$action")
                    .putExtra(if (action == "prepare") "quick_prepare" else "open_activity", true)
            // Distinct request code per widget and per button
            val code = id * 2 + if (action == "prepare") 1 else 0
            // For example, widget 5 gets code 11 for prepare and 10 for open. FLAG_UPDATE_CURRENT
            // then replaces the extras of an existing intent with the same code.
            return PendingIntent.getActivity(ctx, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
