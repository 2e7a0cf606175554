/*
 * Stand-in for the companion engine app "fr.selnora.atelierpatch.engine" (service
 * fr.selnora.engine.EngineService): a separate app, signed with Atelier's own key, that patches
 * APKs for it through a Messenger. This machine has no such app. install() registers the package
 * with Robolectric's package manager (both apps carrying the same signature) and binds this
 * Messenger to the intent the app uses. It speaks the app's protocol: 1 a job (recipe, original,
 * bundle_0.., output descriptors), 2 progress to the app or stop from it, 3 result, 4 error,
 * 5 journal events, 6 a request for them, 7 their acknowledgement. It does not patch: it checks
 * that the original is an APK and the bundles are readable, then writes the original as the
 * unsigned output.
 */
package fr.selnora.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class EngineCompanion private constructor() {
    /** Journal events not yet acknowledged by the app. */
    val journal = mutableListOf<JSONObject>()
    /** The recipes of the jobs received, in order. */
    val recipes = mutableListOf<JSONObject>()
    var stops = 0
        private set

    private val handler = object : Handler(Looper.getMainLooper()) {
        // A message sent to another app is parcelled at once: its descriptors are duplicated, so
        // the sender may close its own copies right after sending.
        override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
            val copy = Message.obtain(msg)
            msg.peekData()?.let { data ->
                copy.data = Bundle(data).apply {
                    keySet().forEach { key ->
                        @Suppress("DEPRECATION")
                        (data.get(key) as? ParcelFileDescriptor)?.let { putParcelable(key, it.dup()) }
                    }
                }
            }
            return super.sendMessageAtTime(copy, uptimeMillis)
        }

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> job(msg)
                2 -> stops++
                6 -> msg.replyTo?.send(events())
                7 -> JSONArray(msg.data.getString("ids", "[]")).let { ids ->
                    val acknowledged = List(ids.length()) { ids.getString(it) }.toSet()
                    journal.removeAll { it.optString("id") in acknowledged }
                }
            }
        }
    }
    private val messenger: Messenger = Messenger(handler)

    private fun event(severity: String, code: String, message: String, job: String) {
        journal += JSONObject().put("id", UUID.randomUUID().toString()).put("component", "engine")
            .put("severity", severity).put("code", code).put("message", message)
            .put("time", System.currentTimeMillis()).put("stage", "local_patch")
            .apply { if (job.isNotBlank()) put("job_id", job) }
    }

    private fun events() = Message.obtain(null, 5).apply {
        data = Bundle().apply { putString("events", JSONArray(journal.toList()).toString()) }
        replyTo = messenger
    }

    private fun job(msg: Message) {
        val args = msg.data
        val reply = msg.replyTo ?: return
        val recipe = JSONObject(args.getString("recipe", "{}"))
        recipes += recipe
        val job = recipe.optString("_job_id")
        @Suppress("DEPRECATION")
        fun descriptor(key: String) = args.getParcelable<ParcelFileDescriptor>(key)
        val descriptors = (listOf("original", "output") + List(args.getInt("bundle_count")) { "bundle_$it" }).map(::descriptor)
        try {
            val count = args.getInt("bundle_count")
            val original = descriptor("original") ?: error("Original absent")
            val output = descriptor("output") ?: error("Sortie absente")
            val sizes = List(count) { index ->
                val bundle = descriptor("bundle_$index") ?: error("Bundle $index absent")
                FileInputStream(bundle.fileDescriptor).use { it.readBytes().size }
            }
            reply.send(Message.obtain(null, 2).apply {
                data = Bundle().apply { putString("progress", "Application de $count bundle(s) (${sizes.sum()} octets)") }
            })
            val bytes = FileInputStream(original.fileDescriptor).use { it.readBytes() }
            val entries = ZipInputStream(bytes.inputStream()).use { zip -> generateSequence { zip.nextEntry }.map { it.name }.toList() }
            check("AndroidManifest.xml" in entries) { "L’original n’est pas un APK lisible" }
            FileOutputStream(output.fileDescriptor).use { it.write(bytes) }
            event("info", "engine_job_done", "APK non signé écrit (${bytes.size} octets)", job)
            reply.send(events())
            reply.send(Message.obtain(null, 3))
        } catch (failure: Exception) {
            event("warning", "engine_job_failed", failure.message.orEmpty(), job)
            reply.send(Message.obtain(null, 4).apply {
                data = Bundle().apply {
                    putString("error", failure.message ?: "Échec du moteur")
                    putString("stacktrace", failure.stackTraceToString())
                }
            })
        } finally {
            descriptors.forEach { runCatching { it?.close() } }
        }
    }

    companion object {
        const val PACKAGE = "fr.selnora.atelierpatch.engine"

        /** Installs the engine ([info], from its APK when the phone's installer installs it) beside [app], both signed with [signature]. */
        fun install(app: Application, signature: Signature = Signature("0badc0de" + "00".repeat(60)), info: PackageInfo = PackageInfo()): EngineCompanion {
            val engine = EngineCompanion()
            val packages = shadowOf(app.packageManager)
            @Suppress("DEPRECATION")
            packages.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signature)
            @Suppress("DEPRECATION")
            packages.installPackage(info.apply {
                packageName = PACKAGE
                signatures = arrayOf(signature)
                if (lastUpdateTime == 0L) lastUpdateTime = SystemClock.elapsedRealtime()
            })
            val component = ComponentName(PACKAGE, "fr.selnora.engine.EngineService")
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent().setComponent(component), component, engine.messenger.binder
            )
            return engine
        }
    }
}
