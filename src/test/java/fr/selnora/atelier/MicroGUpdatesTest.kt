package fr.selnora.atelier

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import fr.selnora.host.GitHubHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MicroGUpdatesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val github = GitHubHost().start()
    private val repo = "LandadexApp/MicroG-RE"

    @After fun stop() = github.stop()

    private fun publish(tag: String, code: Long, prerelease: Boolean = false, body: String = "") =
        github.publish(repo, tag, "microg-re-$tag.apk", testApk(ctx.cacheDir, MicroGUpdates.PACKAGE, code).readBytes(), prerelease, body)

    @Test
    fun theReleaseOfTheChosenChannelIsReadDownloadedAndVerified() {
        publish("v0.3.1", 31, body = "## Nouveautés\n- Connexion plus rapide\n* Corrections")
        publish("v0.3.2-beta", 32, prerelease = true)
        val stable = MicroGUpdates.checkDue(ctx, true)!!
        assertEquals("0.3.1" to "https://github.com/$repo/releases/download/v0.3.1/microg-re-v0.3.1.apk", stable.version to stable.url)
        assertEquals(listOf("Nouveautés", "Connexion plus rapide", "Corrections"), stable.notes)
        // Within 6 hours the stored release is used without asking GitHub.
        val asked = github.received.size
        assertEquals(stable, MicroGUpdates.checkDue(ctx))
        assertEquals(asked, github.received.size)
        assertEquals(stable.sha256, sha(runBlocking { MicroGUpdates.download(ctx, stable) }))
        ctx.getSharedPreferences("microg-updates", Context.MODE_PRIVATE).edit().putString("channel", "preview").apply()
        val preview = MicroGUpdates.checkDue(ctx)!!
        assertEquals("0.3.2-beta" to "preview", preview.version to preview.channel)
    }

    @Test
    fun aChangedForeignOrOtherlySignedApkIsRefused() {
        val good = MicroGUpdates.release(publish("v1.0", 10))
        val apk = runBlocking { MicroGUpdates.download(ctx, good) }
        fun refusal(release: MicroGRelease, file: java.io.File = apk) =
            runCatching { MicroGUpdates.verify(ctx, release, file) }.exceptionOrNull()?.message
        assertEquals("APK MicroG RE modifié ou incomplet", refusal(good.copy(sha256 = "0".repeat(64))))
        val foreign = testApk(ctx.cacheDir, "com.example.other", 1)
        assertEquals("Cet APK n’est pas MicroG RE", refusal(good.copy(bytes = foreign.length(), sha256 = sha(foreign)), foreign))
        val other = testApk(ctx.cacheDir, MicroGUpdates.PACKAGE, 11, otherKey)
        assertEquals("Signature différente de l’éditeur officiel", refusal(good.copy(bytes = other.length(), sha256 = sha(other)), other))
        // A release outside GitHub's official download path is not fetched.
        val moved = good.copy(url = "https://github.com/someone/MicroG-RE/releases/download/v1.0/x.apk", version = "1.1")
        assertEquals("URL MicroG RE hors source officielle", runCatching { runBlocking { MicroGUpdates.download(ctx, moved) } }.exceptionOrNull()?.message)
    }

    @Test
    fun noReleaseWhenGitHubCannotBeReached() {
        github.stop()
        assertNull(MicroGUpdates.checkDue(ctx, true))
        assertFalse(MicroGUpdates.available(ctx, null))
    }

    @Test
    fun theWorkerPreparesAnUpdateOfTheInstalledMicroGAndAnnouncesIt() {
        val installed = PackageInfo().apply {
            packageName = MicroGUpdates.PACKAGE
            versionName = "0.3.0"
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(testKey.certificate.encoded))) }
        }
        shadowOf(ctx.packageManager).installPackage(installed)
        ctx.getSharedPreferences("microg-updates", Context.MODE_PRIVATE).edit().putBoolean("auto_updates", true).apply()
        val release = MicroGUpdates.release(publish("v0.3.1", 31))
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        val result = runBlocking { TestListenableWorkerBuilder<MicroGUpdateWorker>(ctx).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(java.io.File(ctx.filesDir, "microg-updates/0.3.1-microg-re-v0.3.1.apk").isFile)
        val alerts = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("MicroG RE 0.3.1 disponible"), alerts.map { it.extras.getString("android.title") })
        assertTrue(MicroGUpdates.isInstalledPublisherTrusted(ctx))
    }
}
