package fr.selnora.atelier

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import fr.selnora.host.AtelierServer
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OriginalUploadsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = AtelierServer().start()

    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Relay(ctx).join(server.pairingCode, server.url)
    }

    @After fun stop() = server.stop()

    private fun apk(name: String) = File(ctx.cacheDir, name).apply {
        ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(ByteArray(64)) }
    }

    private fun entries() = OriginalUploads.folder(ctx).list().orEmpty().sorted()

    @Test
    fun refusedOriginalsAreDroppedAndTransientFailuresWait() {
        OriginalUploads.queue(ctx, "com.reddit.frontpage", "2025.20.0", "Reddit", File(ctx.cacheDir, "notes.txt").apply { writeText("pas un APK") })
        val worker = TestListenableWorkerBuilder<OriginalUploadWorker>(ctx).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(emptyList<String>(), entries())

        OriginalUploads.queue(ctx, "com.reddit.frontpage", "2025.20.0", "Reddit", apk("fresh.apk"))
        val stale = entries()
        Thread.sleep(5) // a new millisecond, so the two entries get distinct names
        OriginalUploads.queue(ctx, "com.reddit.frontpage", "2024.17.0", "Reddit", apk("old.apk"))
        // An entry queued more than seven days ago is dropped on a transient failure.
        val old = File(OriginalUploads.folder(ctx), entries().first { it !in stale && it.endsWith(".json") })
        old.writeText(JSONObject(old.readText()).put("queued", System.currentTimeMillis() - 8 * 24 * 3600_000L).toString())
        server.stop()
        assertEquals(ListenableWorker.Result.retry(), runBlocking { TestListenableWorkerBuilder<OriginalUploadWorker>(ctx).build().doWork() })
        assertEquals(stale, entries())
        assertTrue(server.originals.isEmpty())
    }
}
