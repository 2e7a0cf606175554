package fr.selnora.atelier

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrackingWatchdogTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val vault = Vault(ctx)

    init { WorkManagerTestInitHelper.initializeTestWorkManager(ctx) }

    private fun work(name: String) = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get()

    @Test
    fun trackingIsScheduledOnlyOnceThePhoneIsPaired() {
        TrackingWatchdog.restore(ctx)
        TrackingWatchdog.repairLater(ctx)
        assertTrue(work("tracking-watchdog").isEmpty() && work("tracking-repair").isEmpty() && work("watch").isEmpty())
        vault.setSession("http://127.0.0.1:9", "jeton", "device")
        vault.set("hours", "6")
        TrackingWatchdog.restore(ctx)
        TrackingWatchdog.repairLater(ctx)
        TrackingWatchdog.repairLater(ctx)
        assertEquals(listOf(1, 1, 1, 1), listOf("tracking-watchdog", "tracking-repair", "watch", "microg-updates").map { work(it).size })
    }

    @Test
    fun theRepairWorkerRestartsContinuousTracking() {
        vault.setSession("http://127.0.0.1:9", "jeton", "device")
        vault.set("background_mode", "continuous")
        val result = runBlocking { TestListenableWorkerBuilder<TrackingRepairWorker>(ctx).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(AtelierService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    }
}
