/*
 * Draws one live log line of a lazy list as selectable monospace text, prefixed by its origin in
 * brackets and coloured by its level.
 */
package fr.selnora.atelier

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

internal class TaskLogItemContent(private val items: List<LiveLogLine>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        SelectionContainer {
            // A line reads like [relay] done; any level other than error, fatal and warning,
            // unknown ones included, takes the third colour.
            val text = "[${item.origin}] ${item.text}"
            // Log lines are tinted by severity
            val color = when (item.level) {
                "error", "fatal" -> Color(0xFFFFB4AB)
                "warning" -> Color(0xFFFFDCA8)
                else -> Color(0xFFD8E2D9)
            }
            Text(
                text,
                color = color,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
