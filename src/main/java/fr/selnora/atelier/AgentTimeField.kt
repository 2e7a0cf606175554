/*
 * Shows a button captioned with the label and current time, handing AgentOutlinedButton a lambda
 * that opens the platform TimePickerDialog seeded from value, whose picked time returns through
 * onChange as zero-padded HH:mm in Locale.ROOT.
 */
package fr.selnora.atelier

import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

@Composable
fun AgentTimeField(
    id: String,
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on value, context and onChange so the lambda is rebuilt with the latest time and
    // callback.
    val open = remember(value, context, onChange) {
        {
            // Unparseable parts fall back to 8 and 0, e.g. "9h" gives hour 8, minute 0.
            val parts = value.split(":")
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    onChange(String.format(Locale.ROOT, "%02d:%02d", hour, minute))
                },
                parts.getOrNull(0)?.toIntOrNull() ?: 8,
                parts.getOrNull(1)?.toIntOrNull() ?: 0,
                DateFormat.is24HourFormat(context)
            ).show()
        }
    }
    AgentOutlinedButton(id, "$label · $value", open, modifier) {
        Text("$label · $value")
    }
}
