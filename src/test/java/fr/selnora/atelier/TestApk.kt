package fr.selnora.atelier

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.reandroid.apk.ApkModule
import fr.selnora.host.AtelierPhone
import fr.selnora.host.AtelierServer
import com.reandroid.archive.ByteInputSource
import com.reandroid.arsc.chunk.xml.AndroidManifestBlock
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** An unsigned APK of [pkg] with a binary manifest, as a publisher's build would be before signing. */
fun testApk(pkg: String, code: Int, name: String): ByteArray {
    val manifest = AndroidManifestBlock()
    manifest.setPackageName(pkg)
    manifest.setVersionCode(code)
    manifest.setVersionName(name)
    manifest.setMinSdkVersion(26)
    manifest.setTargetSdkVersion(34)
    manifest.getOrCreateApplicationElement()
    manifest.refresh()
    val module = ApkModule()
    module.setManifest(manifest)
    module.add(ByteInputSource(ByteArray(64) { it.toByte() }, "assets/data.bin"))
    return module.writeApkBytes()
}

/** Runs [block] off the main thread while the main looper (engine replies, bindings) turns. */
fun <T> drive(block: suspend () -> T): T {
    val result = CompletableFuture<T>()
    Thread { runCatching { runBlocking { block() } }.fold(result::complete, result::completeExceptionally) }.start()
    while (!result.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    return result.get()
}

fun windows(): List<View> = ReflectionHelpers.getField<List<Any>>(WindowManagerGlobal.getInstance(), "mRoots").mapNotNull { ReflectionHelpers.getField<View?>(it, "mView") }

fun compose(view: View): List<RootForTest> = if (view is RootForTest) listOf(view) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { compose(g.getChildAt(it)) } }.orEmpty()

/** Every text shown, in every window (the screen and its dialogs). */
fun texts(): List<String> {
    fun walk(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
    return windows().flatMap(::compose).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/** A job of [pkg] that [server] has prepared: ready, with its APK (version 2.0) among the server's objects. */
fun readyJob(server: AtelierServer, pkg: String): String {
    val apk = testApk(pkg, 20, "2.0")
    val id = AtelierServer.hex(16)
    server.objects[AtelierServer.sha256(apk)] = apk
    server.jobs[id] = JSONObject().put("id", id).put("package", pkg).put("status", "ready")
        .put("recipe", JSONObject().put("version", "2.0")).put("result_object", AtelierServer.sha256(apk))
    return id
}

/** Lets the phone run until [done] holds, for [millis] of real time at the most. */
fun AtelierPhone.settleUntil(millis: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < deadline) settle(50)
}
