/*
 * Checks the home-screen widget from start to end in Robolectric. It creates a QuickWidget through
 * the shadow AppWidgetManager and reads its TextViews. It then changes RuntimeState and the files
 * under filesDir/ready and reads the widget again. Finally it clicks each widget button, hands the
 * started intent to the running MainActivity, and checks the route and ManualQueue after each
 * click.
 */
package fr.selnora.atelier

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import fr.selnora.host.AtelierPhone
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class QuickWidgetTest {
    private val phone = AtelierPhone()

    @After fun close() = phone.close()

    @Test
    fun theWidgetShowsTheStageAndItsButtonsOpenTheApp() {
        phone.start()
        phone.op("session.open")
        val app = phone.app
        // Placed on the home screen: nothing has run yet.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(QuickWidget::class.java, R.layout.quick_widget)
        // Looks the view up again on every call, so each assertion sees the widget as it stands
        // after the latest RuntimeState change.
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
        assertEquals("En veille", text(R.id.widget_stage))
        assertEquals("0 mise(s) à jour prête(s) · synchro —", text(R.id.widget_detail))

        // A sync, then a preparation that ends with one APK ready and one already installed.
        RuntimeState.accept(app, JSONObject())
        val ready = File(app.filesDir, "ready").apply { mkdirs() }
        File(ready, "a.json").writeText(JSONObject().put("package", "com.reddit.frontpage").toString())
        // The second record carries installed = true, so the detail line counts only the first
        // one: one ready update, not two.
        File(ready, "b.json").writeText(JSONObject().put("package", "com.google.android.youtube").put("installed", true).toString())
        RuntimeState.update(app, "Reddit prêt à installer", false)
        // The expected time comes from the stored sync stamp formatted as HH:mm in the French
        // locale, so the assertion holds whenever the test runs.
        val sync = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(RuntimeState.current(app).getLong("sync")))
        assertEquals("Reddit prêt à installer", text(R.id.widget_stage))
        assertEquals("1 mise(s) à jour prête(s) · synchro $sync", text(R.id.widget_detail))

        // Each button opens the app on Activité; "Préparer" also starts a preparation.
        for ((button, prepares) in listOf(R.id.widget_open to false, R.id.widget_prepare to true)) {
            // Leaving for settings before each click means the later route check proves that the
            // widget's intent brought the app back to activity.
            phone.navigate("settings")
            widgets.getViewFor(id).findViewById<View>(button).performClick()
            val intent = shadowOf(app as Application).nextStartedActivity
            assertEquals(MainActivity::class.java.name, intent.component?.className)
            // The click only records a started activity on the shadow; the intent must be
            // delivered to the existing controller before MainActivity can act on it.
            phone.controller.newIntent(intent)
            phone.settle()
            assertEquals("activity", phone.state().getString("route"))
            assertEquals(prepares, ManualQueue.first(app) != null)
        }
        assertTrue((phone.activity as MainActivity).status.value == "Préparation demandée.")
    }
}
