package fr.selnora.atelier

import android.os.Looper
import com.reandroid.apk.ApkModule
import com.reandroid.archive.ByteInputSource
import com.reandroid.arsc.chunk.xml.AndroidManifestBlock
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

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
