/*
 * Holds the state of one UI control exposed to the agent: its identity, kind, value, allowed
 * actions and a perform callback. The view and bounds are set from outside and are volatile, so a
 * write on one thread is seen on another. describe turns this state into JSON and uses visible for
 * the visibility flag.
 */
package fr.selnora.atelier

import android.graphics.Rect
import android.view.View

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AgentControl(
    val id: String,
    val label: String,
    val kind: String,
    var enabled: Boolean,
    var value: Any?,
    val secret: Boolean,
    val actions: List<String>,
    var perform: (String, Any?) -> Unit,
) {
    var focused = false
    var selected: Boolean? = null

    @Volatile var view: View? = null

    @Volatile var bounds: Rect = Rect()

    fun visible(): Boolean {
        val current = view ?: return false
        // Empty bounds, a hidden view or a window without focus ends the check before any
        // rectangle is computed.
        if (
            bounds.width() <= 0 ||
                bounds.height() <= 0 ||
                !current.isShown ||
                !current.hasWindowFocus()
        ) {
            return false
        }
        val surface = Rect()
        // Visible only if part of the view is on screen and that part overlaps the stored bounds.
        return current.getGlobalVisibleRect(surface) && Rect.intersects(bounds, surface)
    }

    @Throws(JSONException::class)
    fun describe(): JSONObject {
        val result =
            JSONObject()
                .put("id", id)
                .put("label", label)
                .put("kind", kind)
                .put("visible", visible())
                .put("enabled", enabled)
                .put("focused", focused)
                .put("actions", JSONArray(actions))
                .put("bounds", JSONArray(listOf(bounds.left, bounds.top, bounds.right, bounds.bottom)))
        // Secret controls report only whether a non-empty value is set, never the value itself.
        if (secret) result.put("configured", value != null && value.toString().isNotEmpty())
        else value?.let { result.put("value", it) }
        // org.json drops the key when the value put is null, so a null value leaves checked
        // absent.
        if (kind in listOf("switch", "checkbox", "toggle")) result.put("checked", value)
        selected?.let { result.put("selected", it) }
        return result
    }
}
