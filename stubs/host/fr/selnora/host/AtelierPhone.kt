/*
 * Stand-in for the phone as the start command and the screen tests use it: Robolectric (the phone
 * here) has created the app (AtelierApplication, from the manifest) before a test runs; this class
 * starts the server's stand-in, launches the manifest's launcher activity, gives the window in
 * front the focus a phone gives it, and does what `adb shell am broadcast` does for the app's
 * test agent: each request goes to AgentReceiver as its "request" extra in an ordered broadcast,
 * and the broadcast's result data is the reply. Between requests the main looper runs, as it does
 * on the phone while the user waits. With [runsStarts] (the start command), what the app starts runs
 * as on the phone: its services and activities, and the system's installer, "unknown sources" and
 * overlay settings, which answer as a user who allows them, its file and folder pickers, which
 * answer with what a "pick" host line named, and the launcher, which places the widget the app
 * pins; the system's package broadcasts go to the app's receivers. Use it inside a
 * RobolectricTestRunner test.
 */
package fr.selnora.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.common.util.concurrent.ListenableFuture
import fr.selnora.atelier.AtelierAgent
import fr.selnora.atelier.QuickWidget
import fr.selnora.atelier.R
import java.io.Closeable
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.coroutines.ContinuationInterceptor
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers

/** [pause] is how long the main looper runs after each request, in real milliseconds. */
class AtelierPhone(val server: AtelierServer = AtelierServer().start(), private val pause: Long = 150, private val runsStarts: Boolean = false) : Closeable {
    val app: Context = ApplicationProvider.getApplicationContext()
    lateinit var controller: ActivityController<out Activity>
    val activity: Activity get() = controller.get()
    private var session = ""
    private var counter = 0
    private var toasts = 0
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /** Each work as it was enqueued when its constraints were met, and a count of steps between looks at them. */
    private val works = mutableMapOf<UUID, String>()
    private var polls = 0
    /** The app's activities started over the launcher's, each with its starter and request when it was started for a result. */
    private val opened = mutableListOf<Triple<ActivityController<out Activity>, Activity, IntentForResult?>>()
    /** What the next picker hands back, from the last "pick" host line; the phone's documents app serves it. */
    private var pick: File? = null
    private val documents by lazy { FolderDocuments.register() }
    /** The bubble's text as last printed, and the launcher's widget once placed, with its texts as last printed. */
    private var bubble: String? = null
    private var widget = 0
    private var widgetTexts: String? = null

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
        // What the manifest's startup provider does on a phone; in tests the scheduled work is kept
        // and runs only when a test drives it, for the start command as the phone runs it (see [runWork]).
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor())
            .apply { if (runsStarts) setWorkerFactory(Watched) }.build())
        // The phone's launcher places the widgets that an app pins.
        if (runsStarts) shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        shadowOf(app as android.app.Application).grantPermissions("android.permission.DUMP")
        AtelierAgent.enable(app, true)
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "Aucune activité de lancement" }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        controller = Robolectric.buildActivity(type, launch).setup()
        settle()
        return this
    }

    /**
     * Sends [request] as adb would; `${server}` and `${code}` in it stand for the stand-in's address
     * and pairing code, and a `${…}` with a `*` for a control's id (see [controls]).
     */
    fun send(request: String): JSONObject {
        val json = JSONObject(controls(request).replace("\${server}", server.url).replace("\${code}", server.pairingCode))
        if (!json.has("owner")) json.put("owner", "atelier-host")
        if (!json.has("session") && session.isNotEmpty()) json.put("session", session)
        if (!json.has("id") && json.optString("op") in listOf("act", "navigate", "run")) json.put("id", "host-${++counter}")
        // The user waits for a screen that the app opened over its own to close.
        val closing = System.currentTimeMillis() + 30_000
        while (opened.isNotEmpty() && System.currentTimeMillis() < closing) step()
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

    /**
     * `${pattern}` with a `*` stands for the id of a control of the screen that matches it (a
     * visible one first), as a script finds it in a state reply; it is looked for up to a minute.
     */
    private fun controls(request: String): String = Regex("""\$\{([^}]*\*[^}]*)}""").replace(request) { found ->
        val pattern = Regex(found.groupValues[1].split("*").joinToString(".*") { Regex.escape(it) })
        val deadline = System.currentTimeMillis() + 60_000
        var id: String? = null
        while (id == null && System.currentTimeMillis() < deadline) {
            val list = state().getJSONArray("controls").let { list -> (0 until list.length()).map(list::getJSONObject) }.filter { pattern.matches(it.getString("id")) }
            id = (list.firstOrNull { it.optBoolean("visible") } ?: list.firstOrNull())?.getString("id")
            if (id == null) settle(200)
        }
        id ?: found.value
    }

    /** A host line: what the user does on the phone outside the app (README, "Start"). */
    fun host(line: JSONObject): JSONObject = when (val what = line.getString("host")) {
        // The server goes down (503 to every call) or answers again; or it queues a command for the phone.
        "server" -> JSONObject().put("ok", true).apply {
            if (line.has("available")) server.unavailable = !line.getBoolean("available")
            line.optString("command").takeIf { it.isNotEmpty() }?.let { put("command", server.command(it).getString("id")) }
        }
        // Time passes: the phone's clock goes on (the app's timers fall due), the work that falls
        // due in these hours runs once, and the phone waits for it.
        "wait" -> {
            val hours = line.getDouble("hours")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((hours * 3_600_000).toLong()))
            runWork(hours).let { due -> settle(3_000); JSONObject().put("ok", true).put("due", JSONArray(due)) }
        }
        // The user uninstalls an app, in the system's settings.
        "uninstall" -> {
            val pkg = line.getString("package")
            shadowOf(app.packageManager).deletePackage(pkg)
            println("Téléphone · $pkg désinstallé")
            broadcast(Intent.ACTION_PACKAGE_REMOVED, pkg)
            broadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, pkg)
            settle(1_000)
            JSONObject().put("ok", true)
        }
        // The phone restarts: the app's services stop, and the system tells the app it has started.
        "restart" -> {
            services.values.forEach { it.destroy() }
            services.clear()
            println("Téléphone · redémarré")
            broadcast(Intent.ACTION_BOOT_COMPLETED)
            settle(1_000)
            JSONObject().put("ok", true)
        }
        // The file or folder that the user picks when the app next opens a picker.
        "pick" -> {
            val file = File(line.getString("path")).absoluteFile
            check(file.exists()) { "Introuvable : $file" }
            documents
            pick = file
            JSONObject().put("ok", true).put("uri", FolderDocuments.uri(file))
        }
        // The launcher places the widget (once), the user taps one of its views by id; its texts are read.
        "widget" -> {
            val widgets = shadowOf(AppWidgetManager.getInstance(app))
            if (widget == 0) widget = widgets.createWidget(QuickWidget::class.java, R.layout.quick_widget).also { println("Téléphone · widget placé") }
            settle()
            line.optString("click").takeIf { it.isNotEmpty() }?.let { name ->
                println("Téléphone · widget touché : $name")
                widgets.getViewFor(widget).findViewById<View>(R.id::class.java.getField(name).getInt(null)).performClick()
                settle()
            }
            JSONObject().put("ok", true).put("views", widgetViews())
        }
        else -> error("Ligne d’hôte inconnue : $what")
    }

    /** The texts of the placed widget's views, by id. */
    private fun widgetViews() = JSONObject().apply {
        fun read(view: View) {
            if (view is TextView && view.id != View.NO_ID) put(app.resources.getResourceEntryName(view.id), view.text.toString())
            if (view is ViewGroup) for (index in 0 until view.childCount) read(view.getChildAt(index))
        }
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)?.let(::read)
    }

    /** A broadcast as Android sends it: each of the app's receivers whose filter takes it gets it. */
    private fun broadcast(action: String, pkg: String? = null, replacing: Boolean = false) {
        val intent = Intent(action).apply { if (pkg != null) data = Uri.fromParts("package", pkg, null); if (replacing) putExtra(Intent.EXTRA_REPLACING, true) }
        println("Téléphone · diffusion ${action.substringAfterLast('.')}${pkg?.let { " $it" }.orEmpty()}")
        app.packageManager.queryBroadcastReceivers(intent, 0).filter { it.activityInfo.packageName == app.packageName }
            .forEach { app.sendBroadcast(Intent(intent).setClassName(app, it.activityInfo.name)) }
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
        if (runsStarts) runStarts()
        // As on a phone, the window in front (a dialog over the screen) has the focus.
        val roots = roots()
        // A window over other apps (the bubble) takes no focus.
        val focused = roots.lastOrNull { (it.view?.layoutParams as? WindowManager.LayoutParams)?.flags?.and(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0 }
        roots.forEach { root ->
            val front = root === focused
            if (root.view != null && root.view.hasWindowFocus() != front) Shadow.extract<ShadowViewRootImpl>(root).callWindowFocusChanged(front)
            // A phone draws a frame, and Compose lays out what changed (a list's new rows) as it
            // draws; Robolectric draws nothing, so each frame here lays the window out again.
            root.view?.let { relayout(it); it.requestLayout() }
        }
        Thread.sleep(4)
    }

    /**
     * The phone's WorkManager: a connected, charging phone meets the constraints of every work as
     * it is enqueued, and the work whose delay or period ends within [hours] falls due (the names
     * of those works are returned). Works that ran are printed by [Watched].
     */
    private fun runWork(hours: Double = 0.0): List<String> {
        val driver = WorkManagerTestInitHelper.getTestDriver(app) ?: return emptyList()
        val until = System.currentTimeMillis() + (hours * 3_600_000).toLong()
        return WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().mapNotNull { info ->
            val due = info.nextScheduleTimeMillis <= until
            // A retry waits for its backoff; the driver forgets a work once it starts, so a work
            // enqueued again (its next run, a retry) meets them again.
            if (info.runAttemptCount > 0 && !due) return@mapNotNull null
            val enqueued = "${info.generation}/${info.runAttemptCount}/${info.nextScheduleTimeMillis}"
            if (works.put(info.id, enqueued) != enqueued) driver.setAllConstraintsMet(info.id)
            if (hours <= 0 || !due) return@mapNotNull null
            driver.setInitialDelayMet(info.id)
            if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
            info.tags.first { it.startsWith("fr.selnora.") }.substringAfterLast('.')
        }
    }

    /** Makes the app's workers, each run printed with its result as a `Téléphone` line. */
    private object Watched : WorkerFactory() {
        override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker {
            val worker = Class.forName(workerClassName).getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(appContext, workerParameters) as ListenableWorker
            return object : ListenableWorker(appContext, workerParameters) {
                override fun startWork(): ListenableFuture<Result> = worker.startWork().also { run ->
                    run.addListener({
                        val result = runCatching { run.get().javaClass.simpleName }.getOrDefault("interrompu")
                        println("Téléphone · travail ${worker.javaClass.simpleName} : ${mapOf("Success" to "réussi", "Failure" to "échoué", "Retry" to "à reprendre")[result] ?: result}")
                    }, Runnable::run)
                }
                override fun getForegroundInfoAsync() = worker.foregroundInfoAsync
                override fun onStopped() = worker.stop(stopReason)
            }
        }
    }

    private fun roots(): List<ViewRootImpl> = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mRoots")

    private fun runStarts() {
        if (++polls % 10 == 0) runWork()
        // What the phone shows briefly over any screen, and the bubble over other apps when its text changes.
        if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); println("Téléphone · « ${ShadowToast.getTextOfLatestToast()} »") }
        val shown = roots().filter { (it.view?.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
            .firstNotNullOfOrNull { it.view?.findViewById<TextView>(android.R.id.text1)?.text?.toString() }
        if (shown != bubble) { bubble = shown; println("Téléphone · bulle ${shown?.let { "« $it »" } ?: "retirée"}") }
        // The widget that the app pinned is placed, and the launcher asks it for its views; its texts are printed when they change.
        if (widget == 0) AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, QuickWidget::class.java)).firstOrNull()?.let { id ->
            widget = id
            println("Téléphone · widget placé")
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, QuickWidget::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        }
        val texts = if (widget == 0) null else widgetViews().let { views -> views.keys().asSequence().joinToString(" ") { "« ${views.getString(it)} »" } }?.ifEmpty { null }
        if (texts != widgetTexts) { widgetTexts = texts; texts?.let { println("Téléphone · widget $it") } }
        // A service runs until it stops itself; a start while it runs goes to the same one.
        services.entries.removeAll { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
        // Another app's service (the engine, bound as it is installed) runs in that app. WorkManager's
        // foreground service only shows a worker's notification; run here, it stops the worker.
        shadowOf(app as Application).nextStartedService?.takeIf { it.component?.packageName == app.packageName && !it.component!!.className.startsWith("androidx.work.") }?.let { intent ->
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().also { println("Téléphone · service ${name.substringAfterLast('.')} démarré") } }
                .withIntent(intent).startCommand(0, ++counter)
        }
        // A finished activity hands its result to its starter; the launcher's comes back in front.
        opened.filter { it.first.get().isFinishing }.forEach { (controller, starter, request) ->
            opened.remove(Triple(controller, starter, request))
            val shadow = shadowOf(controller.get())
            controller.pause().stop().destroy()
            println("Téléphone · ${controller.get().javaClass.simpleName} fermée")
            request?.let { shadowOf(starter).receiveResult(it.intent, shadow.resultCode, shadow.resultIntent) }
            if (opened.isEmpty()) this.controller.restart().resume()
        }
        val front = opened.lastOrNull()?.first?.get() ?: activity
        val forResult = generateSequence { shadowOf(front).nextStartedActivityForResult }.toList()
        val plain = generateSequence { shadowOf(app as Application).nextStartedActivity }.filter { intent -> forResult.none { it.intent === intent } }
        (forResult.map { it.intent to it } + plain.map { it to null }).forEach { (intent, request) ->
            val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            when {
                // The launcher's activity, cleared to or on top (singleTop), takes the intent in front.
                target?.name == activity.javaClass.name && (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 || opened.isEmpty() && target.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) -> {
                    opened.forEach { it.first.get().finish() }
                    controller.newIntent(intent)
                    println("Téléphone · ${target.name.substringAfterLast('.')} au premier plan : ${intent.action ?: intent.extras?.keySet()}")
                }
                target?.packageName == app.packageName -> {
                    if (opened.isEmpty()) controller.pause()
                    @Suppress("UNCHECKED_CAST")
                    opened += Triple(Robolectric.buildActivity(Class.forName(target.name) as Class<Activity>, intent).setup(), front, request)
                    if (opened.size == 1) controller.stop()
                    println("Téléphone · ${target.name.substringAfterLast('.')} ouverte")
                }
                // The user allows Atelier to show over other apps, in the system's settings, and comes back.
                intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> {
                    ShadowSettings.setCanDrawOverlays(true)
                    println("Téléphone · affichage par-dessus les autres applications autorisé pour ${app.packageName}")
                    if (opened.isEmpty()) { controller.pause().stop(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); controller.restart().resume() }
                }
                // The system's file and folder pickers: the user picks what a "pick" line named, or goes back.
                intent.action == Intent.ACTION_OPEN_DOCUMENT || intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE -> {
                    val file = pick.also { pick = null }
                    println("Téléphone · sélecteur ${if (intent.action == Intent.ACTION_OPEN_DOCUMENT) "de fichier" else "de dossier"} : ${file ?: "fermé sans choix"}")
                    val grants = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    shadowOf(front).receiveResult(intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, file?.let { Intent().setData(FolderDocuments.uri(it)).addFlags(grants) })
                }
                // The user allows Atelier to install apps, in the system's settings.
                intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> {
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    println("Téléphone · sources inconnues autorisées pour ${app.packageName}")
                    shadowOf(front).receiveResult(intent, Activity.RESULT_OK, null)
                }
                // The system's installer reads the APK from its content URI, and the user confirms;
                // the app's APK is kept, as Android keeps it, where its sourceDir points.
                intent.action == Intent.ACTION_INSTALL_PACKAGE -> {
                    val apk = File(app.cacheDir, "installing-${++counter}.apk")
                    app.contentResolver.openInputStream(intent.data!!)!!.use { input -> apk.outputStream().use(input::copyTo) }
                    val info = checkNotNull(app.packageManager.getPackageArchiveInfo(apk.path, 0)) { "APK illisible" }
                    val base = File(app.dataDir, "../app/${info.packageName}/base.apk").canonicalFile.apply { parentFile!!.mkdirs() }
                    apk.renameTo(base)
                    info.applicationInfo = (info.applicationInfo ?: ApplicationInfo()).apply { packageName = info.packageName; sourceDir = base.path; publicSourceDir = base.path }
                    info.lastUpdateTime = System.currentTimeMillis()
                    val replacing = runCatching { app.packageManager.getPackageInfo(info.packageName, 0) }.isSuccess
                    when (info.packageName) {
                        // An update of Atelier itself replaces its build, which keeps running here.
                        app.packageName -> shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
                            versionName = info.versionName; longVersionCode = info.longVersionCode; lastUpdateTime = info.lastUpdateTime
                        }
                        EngineCompanion.PACKAGE -> EngineCompanion.install(app as Application, info = info)
                        else -> shadowOf(app.packageManager).installPackage(info)
                    }
                    println("Téléphone · ${info.packageName} ${info.versionName} installé")
                    // The system tells the other apps, and the app that it updated.
                    if (info.packageName == app.packageName) broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
                    else if (!replacing) broadcast(Intent.ACTION_PACKAGE_ADDED, info.packageName)
                    else listOf(Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED).forEach { broadcast(it, info.packageName, replacing = true) }
                    request?.let { shadowOf(front).receiveResult(intent, Activity.RESULT_OK, null) }
                }
                request == null -> println("Téléphone · non suivi : $intent")
                else -> println("Téléphone · sans réponse : $intent")
            }
        }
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
        opened.forEach { it.first.pause().stop().destroy() }
        services.values.forEach { it.destroy() }
        if (::controller.isInitialized) { controller.pause().stop().destroy(); settle(100) }
        runCatching { server.stop() }
        WorkManagerTestInitHelper.closeWorkDatabase()
    }
}
