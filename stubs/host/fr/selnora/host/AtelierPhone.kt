/*
 * Stand-in for the phone as the start command and the screen tests use it: Robolectric (the phone
 * here) has created the app (AtelierApplication, from the manifest) before a test runs; this class
 * starts the server's stand-in, launches the manifest's launcher activity, gives the window in
 * front the focus a phone gives it, and does what `adb shell am broadcast` does for the app's
 * test agent: each request goes to AgentReceiver as its "request" extra in an ordered broadcast,
 * and the broadcast's result data is the reply. Between requests the main looper runs, as it does
 * on the phone while the user waits. Use it inside a RobolectricTestRunner test.
 */
package fr.selnora.host

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import fr.selnora.atelier.AtelierAgent
import java.io.Closeable
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers

/** [pause] is how long the main looper runs after each request, in real milliseconds. */
class AtelierPhone(val server: AtelierServer = AtelierServer().start(), private val pause: Long = 150) : Closeable {
    val app: Context = ApplicationProvider.getApplicationContext()
    lateinit var controller: ActivityController<out Activity>
    val activity: Activity get() = controller.get()
    private var session = ""
    private var counter = 0

    /**
     * Turns on "Autoriser les tests ADB" (the one thing set for the app, as the user does before
     * using adb), then opens the app as the launcher does.
     */
    fun start(): AtelierPhone {
        // Compose's main dispatcher lives as long as the JVM: a dispatch that an earlier test left
        // posted when Robolectric cleared its looper would keep it waiting, and the screen would
        // never recompose; it is posted again.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val dispatch = ReflectionHelpers.getField<Any>(ui, "dispatchCallback")
        ReflectionHelpers.getField<Handler>(ui, "handler").post(dispatch as Runnable)
        ui.choreographer.postFrameCallback(dispatch as Choreographer.FrameCallback)
        // Animations are off, as for screen tests on a phone: Robolectric draws the next frame at once,
        // so an endless one (an indeterminate progress bar) would keep the looper busy for ever.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // What the manifest's startup provider does on a phone; here the scheduled work is kept
        // and runs only when a test drives it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app as android.app.Application).grantPermissions("android.permission.DUMP")
        AtelierAgent.enable(app, true)
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "Aucune activité de lancement" }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        controller = Robolectric.buildActivity(type, launch).setup()
        settle()
        return this
    }

    /** Sends [request] as adb would; `${server}` and `${code}` in it stand for the stand-in's address and pairing code. */
    fun send(request: String): JSONObject {
        val json = JSONObject(request.replace("\${server}", server.url).replace("\${code}", server.pairingCode))
        if (!json.has("owner")) json.put("owner", "atelier-host")
        if (!json.has("session") && session.isNotEmpty()) json.put("session", session)
        if (!json.has("id") && json.optString("op") in listOf("act", "navigate", "run")) json.put("id", "host-${++counter}")
        var reply: JSONObject? = null
        val intent = Intent().setComponent(ComponentName(app.packageName, "fr.selnora.atelier.AgentReceiver")).putExtra("request", json.toString())
        app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { reply = JSONObject(resultData ?: "{}") }
        }, null, 1, null, null)
        val deadline = System.currentTimeMillis() + 30_000
        while (reply == null) {
            check(System.currentTimeMillis() < deadline) { "Pas de réponse à $json" }
            step()
        }
        if (json.optString("op") == "session.open") session = reply!!.optString("session")
        settle()
        // A run answers at once with its job; it is followed, as a script would, until it ends.
        val job = reply!!.optString("job_id")
        if (json.optString("op") == "run" && job.isNotEmpty()) {
            while (true) {
                val status = send(JSONObject().put("op", "job.status").put("args", JSONObject().put("job_id", job)).toString())
                if (status.optString("status") != "running") return status
            }
        }
        return reply!!
    }

    fun op(name: String, args: JSONObject = JSONObject()) = send(JSONObject().put("op", name).put("args", args).toString())
    fun navigate(route: String) = op("navigate", JSONObject().put("route", route))
    fun act(target: String, action: String = "click", value: Any? = null) = op("act", JSONObject().put("target", target).put("action", action).putOpt("value", value))
    fun state() = op("state", JSONObject().put("limit", 100))
    fun control(id: String): JSONObject? = state().getJSONArray("controls").let { list -> (0 until list.length()).map(list::getJSONObject).firstOrNull { it.getString("id") == id } }

    /** Lets the main looper run for [millis] of real time, while the app's own threads work. */
    fun settle(millis: Long = pause) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) step()
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // As on a phone, the window in front (a dialog over the screen) has the focus.
        val roots: List<ViewRootImpl> = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mRoots")
        roots.forEachIndexed { index, root ->
            val front = index == roots.lastIndex
            if (root.view != null && root.view.hasWindowFocus() != front) Shadow.extract<ShadowViewRootImpl>(root).callWindowFocusChanged(front)
            // A phone draws a frame, and Compose lays out what changed (a list's new rows) as it
            // draws; Robolectric draws nothing, so each frame here lays the window out again.
            root.view?.let { relayout(it); it.requestLayout() }
        }
        Thread.sleep(4)
    }

    private fun relayout(view: View) {
        view.forceLayout()
        if (view is ViewGroup) for (index in 0 until view.childCount) relayout(view.getChildAt(index))
    }

    /** A picture of the screen (the test class needs @GraphicsMode(NATIVE)). */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    override fun close() {
        // The frames still asked for run before the phone goes, or Compose would wait for them
        // in the next test.
        if (::controller.isInitialized) { controller.pause().stop().destroy(); settle(100) }
        runCatching { server.stop() }
        WorkManagerTestInitHelper.closeWorkDatabase()
    }
}
