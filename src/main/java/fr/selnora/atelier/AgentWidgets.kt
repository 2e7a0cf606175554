/*
 * Wraps each Material 3 control so that, while it is composed, it is also an AgentControl kept up
 * to date with its callback, view, enabled state, value, selection and window bounds. agentControl
 * creates that object once per full id, label and kind, registers it with AtelierAgent on entering
 * composition and hands its disposal to AgentControlDisposable. AgentScope adds a path prefix
 * through a composition local, which gives every full id the form "scope/…/id". Each public
 * wrapper chooses a kind and a list of agent actions and turns those actions back into the
 * widget's own callback.
 */
package fr.selnora.atelier

import android.graphics.Rect
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.VisualTransformation

/**
 * The Material 3 controls that the test agent can see and drive. Each one registers an
 * [AgentControl] with [AtelierAgent] while it is shown (id, label, kind, state, bounds) and performs
 * the agent's click, set or text as the user's touch would.
 */
private val LocalAgentScope = compositionLocalOf { "" }

/** Names the controls inside [content] "[name]/id", so rows that repeat the same ids stay apart. */
@Composable
fun AgentScope(name: String, content: @Composable () -> Unit) {
    // Scopes nest: "list" inside "settings" gives "settings/list", and an id "save" inside it
    // becomes "settings/list/save".
    val parent = LocalAgentScope.current
    CompositionLocalProvider(LocalAgentScope provides if (parent.isEmpty()) name else "$parent/$name", content = content)
}

/**
 * Returns a Modifier that the caller chains onto its widget; that Modifier is what records the
 * on-screen bounds.
 */
@Composable
private fun agentControl(
    id: String,
    label: String,
    kind: String,
    enabled: Boolean,
    value: Any?,
    actions: List<String>,
    secret: Boolean = false,
    selected: Boolean? = null,
    perform: (String, Any?) -> Unit,
): Modifier {
    val scope = LocalAgentScope.current
    val view = LocalView.current
    val fullId = if (scope.isEmpty()) id else "$scope/$id"
    // A change of full id, label or kind creates a new control; the DisposableEffect below then
    // registers it and disposes of the old one. Later changes of enabled and value are applied by
    // the SideEffect.
    val control = remember(fullId, label, kind) { AgentControl(fullId, label, kind, enabled, value, secret, actions, perform) }
    // Reassigned on every composition, so an agent action always calls the latest callback and
    // sees the current view.
    control.perform = perform
    control.view = view
    // Runs after each committed composition and notifies AtelierAgent only when a tracked state
    // differs, for example a switch going from unchecked to checked.
    SideEffect {
        if (control.enabled != enabled || control.value != value || control.selected != selected) {
            control.enabled = enabled
            control.value = value
            control.selected = selected
            AtelierAgent.changed()
        }
    }
    // Keyed on the control object, so registration follows its lifetime in composition.
    DisposableEffect(control) {
        AtelierAgent.register(control)
        AgentControlDisposable(control)
    }
    // Bounds are refreshed at every placement, in window coordinates truncated to whole pixels.
    return Modifier.onGloballyPositioned { coordinates ->
        val box = coordinates.boundsInWindow()
        control.bounds = Rect(box.left.toInt(), box.top.toInt(), box.right.toInt(), box.bottom.toInt())
    }
}

/**
 * Carries no value and offers only "click"; the agent's arguments are ignored.
 */
@Composable
private fun clickControl(id: String, label: String, kind: String, enabled: Boolean, onClick: () -> Unit, selected: Boolean? = null) =
    agentControl(id, label, kind, enabled, null, listOf("click"), selected = selected) { _, _ -> onClick() }

@Composable
fun AgentButton(
    id: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit = { Text(label) },
) {
    // The same onClick serves the touch and the agent, so both run the same code.
    Button(onClick, modifier.then(clickControl(id, label, "button", enabled, onClick)), enabled, contentPadding = contentPadding, content = content)
}

@Composable
fun AgentTextButton(
    id: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit = { Text(label) },
) {
    TextButton(onClick, modifier.then(clickControl(id, label, "button", enabled, onClick)), enabled, contentPadding = contentPadding, content = content)
}

@Composable
fun AgentOutlinedButton(
    id: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit = { Text(label) },
) {
    OutlinedButton(onClick, modifier.then(clickControl(id, label, "button", enabled, onClick)), enabled, contentPadding = contentPadding, content = content)
}

@Composable
fun AgentFilledTonalButton(
    id: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit = { Text(label) },
) {
    FilledTonalButton(onClick, modifier.then(clickControl(id, label, "button", enabled, onClick)), enabled, contentPadding = contentPadding, content = content)
}

/** The icon carries no text, so [label] is also what TalkBack reads. */
@Composable
fun AgentIconButton(
    id: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The label is also set as contentDescription.
    IconButton(onClick, modifier.semantics { contentDescription = label }.then(clickControl(id, label, "icon_button", enabled, onClick)), enabled, content = content)
}

@Composable
fun AgentSwitch(
    id: String,
    label: String,
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The agent can act only when there is a callback. "set" casts the given value to Boolean, so
    // a non-Boolean value throws; "click" inverts the current state: checked true gives false.
    val control = agentControl(id, label, "switch", enabled && onCheckedChange != null, checked, listOf("click", "set")) { action, value ->
        onCheckedChange?.invoke(if (action == "set") value as Boolean else !checked)
    }
    Switch(checked, onCheckedChange, modifier.then(control), enabled = enabled)
}

@Composable
fun AgentCheckbox(
    id: String,
    label: String,
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Same rules as AgentSwitch: "set" takes the given Boolean, "click" inverts checked.
    val control = agentControl(id, label, "checkbox", enabled && onCheckedChange != null, checked, listOf("click", "set")) { action, value ->
        onCheckedChange?.invoke(if (action == "set") value as Boolean else !checked)
    }
    Checkbox(checked, onCheckedChange, modifier.then(control), enabled)
}

@Composable
fun AgentRadioButton(
    id: String,
    label: String,
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Reports no value; its state reaches the agent through selected.
    val control = agentControl(id, label, "radio", enabled && onClick != null, null, listOf("click"), selected = selected) { _, _ -> onClick?.invoke() }
    RadioButton(selected, onClick, modifier.then(control), enabled)
}

@Composable
fun AgentFilterChip(
    id: String,
    contentDescription: String,
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit = { Text(contentDescription) },
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    // contentDescription serves as the agent label, and the chip's selected state is reported.
    FilterChip(selected, onClick, label, modifier.then(clickControl(id, contentDescription, "chip", enabled, onClick, selected)), enabled, leadingIcon)
}

/** A [secret] field (a token, a password) tells the agent whether it is filled, never its text. */
@Composable
fun AgentOutlinedTextField(
    id: String,
    contentDescription: String,
    secret: Boolean = false,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    minLines: Int = 1,
) {
    // "text" and "set" both replace the whole text; a null or JSONObject.NULL value becomes an
    // empty string. secret is handed to AgentControl.
    val control = agentControl(id, contentDescription, "text_field", enabled, value, listOf("text", "set"), secret) { _, text ->
        onValueChange(text?.takeUnless { it == org.json.JSONObject.NULL }?.toString().orEmpty())
    }
    // A single-line field is capped at one line; otherwise there is no line limit.
    OutlinedTextField(
        value, onValueChange, modifier.semantics { this.contentDescription = contentDescription }.then(control), enabled,
        label = label, placeholder = placeholder, leadingIcon = leadingIcon, trailingIcon = trailingIcon,
        supportingText = supportingText, isError = isError, visualTransformation = visualTransformation,
        singleLine = singleLine, maxLines = if (singleLine) 1 else Int.MAX_VALUE, minLines = minLines,
    )
}

/** A card; with an [action] the whole card is the touch target, as a selectable list entry. */
@Composable
fun AgentCard(
    id: String,
    label: String = "",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean? = null,
    action: (() -> Unit)? = null,
    containerColor: Color = Color.Unspecified,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Color.Unspecified keeps the theme's card colors.
    val colors = if (containerColor == Color.Unspecified) CardDefaults.cardColors() else CardDefaults.cardColors(containerColor = containerColor)
    // A card without an action is still registered, disabled and with no actions, so the agent can
    // see it.
    val control = agentControl(id, label, "card", enabled && action != null, null, if (action != null) listOf("click") else emptyList(), selected = selected) { _, _ -> action?.invoke() }
    // Only a card with an action uses the clickable Card.
    if (action != null) Card(action, modifier.then(control), enabled, colors = colors, content = content)
    else Card(modifier.then(control), colors = colors, content = content)
}

/** A message about the last task of [title]; the agent reads it as the control "feedback.<title>". */
@Composable
fun AgentFeedback(title: String, message: String, modifier: Modifier = Modifier) {
    // The id is the lowercased title, so "Sync" gives "feedback.sync"; the message is its value,
    // and a new message triggers changed().
    val control = agentControl("feedback.${title.lowercase()}", title, "feedback", true, message, emptyList()) { _, _ -> }
    Text("$title : $message", modifier.then(control), color = MaterialTheme.colorScheme.error)
}
