/*
 * Shows a small draggable overlay window with the current stage text, tapping it opens
 * MainActivity, and a close button switches it off. Each public call posts its work to one
 * main-looper handler, so `view` and `params` are only touched on the main thread and in the order
 * the calls were made. `refresh` first checks whether the bubble may be shown. It builds the
 * window only once, then restyles it and re-clamps its position on every later call. `suspend` and
 * `resume` toggle a flag that makes `refresh` remove the bubble whatever the other conditions are.
 * The dragged position is saved in shared preferences on each release.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import kotlin.math.abs
import kotlin.math.min

object BubbleController {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set together with `params` only after `addView` succeeds, and cleared together by `hide`.
     */
    private var view: LinearLayout? = null
    private var params: WindowManager.LayoutParams? = null
    /**
     * Only `suspend` and `resume` change this, and while it is true `refresh` always ends in
     * `hide`.
     */
    private var hidden = false

    fun suspend(ctx: Context) { hidden = true; hide(ctx) }
    fun resume(ctx: Context) { hidden = false; refresh(ctx) }

    fun hide(ctx: Context) {
        handler.post {
            // A failing `removeView` is swallowed so the fields below are still reset.
            view?.let { runCatching { ctx.getSystemService(WindowManager::class.java).removeView(it) } }
            view = null
            params = null
        }
    }
    fun refresh(ctx: Context) {
        handler.post {
            val app = ctx.applicationContext
            // The bubble is kept only if it is not suspended, the "bubble" setting is exactly
            // "true", overlay permission is granted, and either `RuntimeState.busy` or
            // `AtelierService.isWatching` holds.
            if (hidden || Vault(app).get("bubble", "false") != "true" ||
                !Settings.canDrawOverlays(app) ||
                !(RuntimeState.busy(app) || AtelierService.isWatching(app))) {
                // `hide` posts again, so the removal runs as a separate task after this one
                // returns.
                hide(app); return@post
            }
            val wm = app.getSystemService(WindowManager::class.java)
            val metrics = app.resources.displayMetrics
            // On API 30 and later the size comes from the current window bounds, and on older
            // versions from the deprecated display size.
            val size = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val b = wm.currentWindowMetrics.bounds; Point(b.width(), b.height())
            } else Point().also { @Suppress("DEPRECATION") wm.defaultDisplay.getSize(it) }
            val scheme = Appearance.scheme(app, Appearance.dark(app))
            // Views and listeners are created only while no bubble exists, and later calls reuse
            // them.
            if (view == null) {
                val bubble = LinearLayout(app).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(metrics,12), dp(metrics,8), dp(metrics,8), dp(metrics,8))
                    elevation = dp(metrics,8).toFloat()
                    contentDescription = "Progression Atelier Patch"
                    addView(ImageView(app).apply { setImageResource(R.drawable.ic_patch); imageTintList = ColorStateList.valueOf(scheme.primary.toArgb()) }, LinearLayout.LayoutParams(dp(metrics,24), dp(metrics,24)))
                    // The `text1` id lets the restyle block below find this TextView again.
                    val text = TextView(app).apply { id = android.R.id.text1; textSize = 12f; maxLines = 2; setPadding(dp(metrics,8),0,dp(metrics,4),0) }
                    // Zero width with weight 1 makes the text take the space left between the icon
                    // and the close button.
                    addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(ImageButton(app).apply {
                        setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                        contentDescription = "Fermer la bulle sans annuler"
                        setBackgroundColor(0)
                        setOnClickListener {
                            // Storing "false" makes every later `refresh` hide the bubble until
                            // the setting is turned on again.
                            Vault(app).set("bubble", "false")
                            hide(app)
                        }
                    }, LinearLayout.LayoutParams(dp(metrics,40), dp(metrics,40)))
                }
                val preferences = app.getSharedPreferences("bubble-position", Context.MODE_PRIVATE)
                // With density 2 on a 1080 px wide screen this gives min(520, 1080 − 48) = 520 px.
                val width = min(dp(metrics,260), size.x - dp(metrics,24))
                val layout = WindowManager.LayoutParams(
                    width, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
                ).apply {
                    gravity = Gravity.TOP or Gravity.START
                    // The saved y is not clamped here, but the restyle block below clamps both
                    // coordinates right after the window is added.
                    x = preferences.getInt("x", size.x - dp(metrics,280)).coerceAtLeast(0)
                    y = preferences.getInt("y", size.y / 3)
                }
                // The touch listener's closure holds these values across the events of one
                // gesture.
                var startX = 0; var startY = 0; var touchX = 0f; var touchY = 0f; var moved = false
                bubble.setOnClickListener {
                    app.startActivity(Intent(app, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("open_activity", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // Drag to move; a release without movement counts as a click.
                bubble.setOnTouchListener { view, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // Returning true on DOWN is what keeps MOVE and UP coming to this
                            // listener.
                            startX = layout.x; startY = layout.y; touchX = event.rawX; touchY = event.rawY; moved = false; true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = event.rawX - touchX; val dy = event.rawY - touchY
                            // The threshold uses |dx|+|dy|, so at density 2 a move of dx 10 and dy
                            // 7 gives 17 > 16 and counts as a drag.
                            if (abs(dx) + abs(dy) > dp(metrics,8)) moved = true
                            // `coerceAtLeast(0)` avoids an inverted range when the bubble is wider
                            // than the screen.
                            layout.x = (startX + dx.toInt()).coerceIn(0, (size.x - layout.width).coerceAtLeast(0))
                            layout.y = (startY + dy.toInt()).coerceIn(dp(metrics,24), (size.y - dp(metrics,100)).coerceAtLeast(dp(metrics,24)))
                            runCatching { wm.updateViewLayout(bubble, layout) }
                            true
                        }
                        MotionEvent.ACTION_UP -> {
                            // Because this listener consumes the touch, the click listener above
                            // runs only through this `performClick`.
                            if (!moved) view.performClick()
                            // The position is saved on every release, taps included.
                            preferences.edit().putInt("x", layout.x).putInt("y", layout.y).apply()
                            true
                        }
                        else -> false
                    }
                }
                // The fields are set only if `addView` succeeds. On failure the setting is
                // switched off, so later calls do not try again.
                runCatching { wm.addView(bubble, layout); this.view = bubble; params = layout }
                    .onFailure { Vault(app).set("bubble", "false") }
            }
            // This runs on every call, so the colour scheme and stage text of an existing bubble
            // stay current.
            view?.let { bubble ->
                bubble.background = GradientDrawable().apply {
                    cornerRadius = dp(metrics,28).toFloat()
                    setColor(scheme.surface.toArgb())
                    setStroke(dp(metrics,1), scheme.outline.toArgb())
                }
                bubble.findViewById<TextView>(android.R.id.text1).apply {
                    text = RuntimeState.current(app).optString("stage", "Suivi du VPS")
                    setTextColor(scheme.onSurface.toArgb())
                }
                (bubble.getChildAt(2) as ImageButton).imageTintList = ColorStateList.valueOf(scheme.onSurface.toArgb())
                // This re-clamps the stored position against the current screen size, for example
                // after a rotation.
                params?.let {
                    it.x = it.x.coerceIn(0, (size.x - it.width).coerceAtLeast(0))
                    it.y = it.y.coerceIn(dp(metrics,24), (size.y - dp(metrics,100)).coerceAtLeast(dp(metrics,24)))
                    runCatching { wm.updateViewLayout(bubble, it) }
                }
            }
        }
    }
    /**
     * The result is truncated, so 12 dp at density 2.75 gives 33 px.
     */
    private fun dp(metrics: DisplayMetrics, value: Int) = (value * metrics.density).toInt()
}
