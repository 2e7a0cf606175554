package fr.selnora.atelier

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fr.selnora.host.AtelierServer
import fr.selnora.host.PhoneApkDataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [PhoneApkDataSource::class])
class AtelierServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = AtelierServer().start()

    @After fun stop() = server.stop()

    @Test fun serviceRunsTheQueueInTheForegroundThenStops() {
        Relay(app).join(server.pairingCode, server.url)
        Vault(app).generate()
        val id = readyJob(server, "com.example.notes")
        ManualQueue.add(app, "com.example.notes", true)
        assertTrue(AtelierService.start(app, focus = false))
        val service = Robolectric.buildService(AtelierService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertEquals(411, shadowOf(service).lastForegroundNotificationId)
        val deadline = System.currentTimeMillis() + 20_000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(null, ManualQueue.first(app))
        assertTrue(ReadyUpdates.canInstall(app, id))
        assertFalse(AtelierService.isWatching(app))
    }

    @Test fun serviceWatchesOnlyWhileTheModeIsContinuous() {
        Vault(app).set("background_mode", "continuous")
        assertTrue(AtelierService.start(app, focus = true))
        val controller = Robolectric.buildService(AtelierService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(AtelierService.isAlive())
        assertTrue(AtelierService.isWatching(app))
        Vault(app).set("background_mode", "eco")
        assertFalse(AtelierService.isWatching(app))
        controller.destroy()
        assertFalse(AtelierService.isAlive())
    }
}
