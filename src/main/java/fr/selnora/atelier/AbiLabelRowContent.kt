/*
 * Lays out the button row as a fixed 18 dp icon, a 6 dp gap, then the ABI text, drawn in that
 * order when the instance is invoked.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TravelExplore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Button row content: an explore icon followed by the label for [abi]. */
internal class AbiLabelRowContent(
    private val abi: String?,
) {
    private val ABI_LABEL_ICON_SIZE = 18.dp

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Null content description marks the icon as decorative, so accessibility services skip
        // it.
        Icon(
            Icons.Outlined.TravelExplore,
            null,
            Modifier.size(ABI_LABEL_ICON_SIZE),
        )
        Spacer(Modifier.width(6.dp))
        // Invoking with a null abi throws NullPointerException.
        Text(abiLabel(abi!!))
    }
}
