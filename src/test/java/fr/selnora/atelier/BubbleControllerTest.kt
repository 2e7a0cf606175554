package fr.selnora.atelier

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class BubbleControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val shown get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun touch(view: View, action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun theBubbleFollowsAPreparationUntilItIsClosed() {
        // The user turned the bubble on and let the app draw over others.
        Vault(app).set("bubble", "true")
        ShadowSettings.setCanDrawOverlays(true)
        runBlocking { PreparationRunner.preparationLock.lock() }
        try {
            RuntimeState.update(app, "Téléchargement de l’original", true)
            shadowOf(Looper.getMainLooper()).idle()
            val bubble = shown.single()
            assertEquals("Téléchargement de l’original", bubble.findViewById<TextView>(android.R.id.text1).text.toString())

            // Dragged 100 px left and 200 px down, where it stays.
            val start = bubble.layoutParams as WindowManager.LayoutParams
            val (x, y) = start.x to start.y
            touch(bubble, MotionEvent.ACTION_DOWN, 110f, 10f)
            touch(bubble, MotionEvent.ACTION_MOVE, 10f, 210f)
            touch(bubble, MotionEvent.ACTION_UP, 10f, 210f)
            val position = app.getSharedPreferences("bubble-position", Context.MODE_PRIVATE)
            assertEquals(listOf(x - 100, y + 200), listOf(position.getInt("x", -1), position.getInt("y", -1)))
            assertTrue(shadowOf(app).nextStartedActivity == null)

            // A tap opens Activité.
            touch(bubble, MotionEvent.ACTION_DOWN, 10f, 10f)
            touch(bubble, MotionEvent.ACTION_UP, 10f, 10f)
            val open = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, open.component?.className)
            assertTrue(open.getBooleanExtra("open_activity", false))

            // Closed: the bubble goes and stays off, the preparation goes on.
            ((bubble as ViewGroup).getChildAt(2) as ImageButton).performClick()
            BubbleController.refresh(app)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shown.isEmpty())
            assertEquals("false", Vault(app).get("bubble"))
            assertTrue(RuntimeState.busy(app))
        } finally {
            PreparationRunner.preparationLock.unlock()
        }
    }
}
