/*
 * Renders a collapsible editor for one patch's options and writes edits back into a JSON string
 * that holds every patch's option values, keyed by patch name. PatchOptionsCard reads the current
 * values from raw and shows a radio group, switch or text field for each option. Each edit goes
 * through update, which reparses raw, replaces only this patch's entry and passes the whole
 * serialized object to onChange. The caller owns raw, so an edit appears only once the new string
 * comes back in.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
fun PatchOptionsCard(patch: JSONObject, raw: String, enabled: Boolean, onChange: (String) -> Unit) {
    val options = patch.optJSONArray("options")?.objects().orEmpty()
    if (options.isEmpty()) return
    // Keyed by patch name, so the card collapses again when a different patch is shown.
    val expanded = remember(patch.optString("name")) { mutableStateOf(false) }
    AgentTextButton("patch.${patch.getString("name")}.options", "Options · ${patch.getString("name")}", onClick = { expanded.value = !expanded.value }) { Text("${options.size} option(s) · ${if (expanded.value) "Masquer" else "Configurer"}") }
    if (!expanded.value) return
    // Malformed raw is treated as an empty object, so every option then shows its default.
    val all = try { JSONObject(raw) } catch (e: Throwable) { JSONObject() }
    val values = all.optJSONObject(patch.getString("name")) ?: JSONObject()
    options.forEach { o ->
        val key = o.getString("key"); val title = o.optString("title", key); val current: Any? = values.opt(key) ?: o.opt("default")
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(o.optString("description"), style = MaterialTheme.typography.bodySmall)
        val choices = o.optJSONObject("values")
        // Keeps the typed text even when it fails to parse, so "12a" stays visible while nothing
        // is saved.
        val text = remember(patch.optString("name"), key) { mutableStateOf(current?.takeUnless { it == JSONObject.NULL }?.toString().orEmpty()) }
        val error = remember { mutableStateOf(false) }
        when {
            // With no current value, JSONObject.NULL stands in, so a choice whose value is JSON
            // null shows as selected.
            choices != null -> Column { choices.keys().forEach { k -> val v = choices.opt(k); val selected = (current ?: JSONObject.NULL) == v; Row(verticalAlignment = Alignment.CenterVertically) { AgentRadioButton("patch.${patch.getString("name")}.option.$key.choice.$k", "$title · $k", selected, { update(values, patch, onChange, raw, key, v) }, enabled = enabled); Text(k, modifier = Modifier.weight(1f)) } } }
            // Only a Boolean true turns the switch on; a stored string "true" shows as off.
            o.optString("type").contains("Boolean") -> Row(verticalAlignment = Alignment.CenterVertically) { Text(if (current == true) "Activé" else "Désactivé", modifier = Modifier.weight(1f)); AgentSwitch("patch.${patch.getString("name")}.option.$key", title, current == true, { update(values, patch, onChange, raw, key, it) }, enabled = enabled) }
            else -> {
                // Parses by type substring: for an Int type, "12" saves 12L, "12a" sets the error
                // and saves nothing, and blank removes the key.
                AgentOutlinedTextField("patch.${patch.getString("name")}.option.$key", title, true, text.value, { text.value = it; val type = o.optString("type"); val parsed: Any? = when { it.isBlank() -> null; type.contains("List") -> try { org.json.JSONArray(it) } catch (e: Throwable) { null }; type.contains("Int") || type.contains("Long") -> it.toLongOrNull(); type.contains("Float") || type.contains("Double") -> it.toDoubleOrNull(); else -> it }; error.value = it.isNotBlank() && parsed == null; if (!error.value) update(values, patch, onChange, raw, key, parsed) }, Modifier.fillMaxWidth(), enabled = enabled, supportingText = { Text(if (o.optBoolean("required")) "Valeur requise" else "Valeur · vide = défaut source") }, isError = error.value)
            }
        }
        // Removes the stored key and refills the text with the default.
        AgentTextButton("patch.${patch.getString("name")}.option.$key.reset", "Rétablir · $title", onClick = { text.value = o.opt("default")?.takeUnless { it == JSONObject.NULL }?.toString().orEmpty(); error.value = false; update(values, patch, onChange, raw, key, null) }, enabled = enabled) { Text("Défaut") }
    }
}

private fun update(values: JSONObject, patch: JSONObject, onChange: (String) -> Unit, raw: String, key: String, value: Any?) {
    val all = try { JSONObject(raw) } catch (e: Throwable) { JSONObject() }
    // Edits a copy, so the values object read during composition is never mutated.
    val next = JSONObject(values.toString())
    if (value == null) next.remove(key) else next.put(key, value)
    all.put(patch.getString("name"), next)
    onChange(all.toString())
}
