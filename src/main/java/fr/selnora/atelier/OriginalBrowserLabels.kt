/*
 * Supplies French icon and button contents for a paged browser as ready-made composable lambdas,
 * so callers pass them into slots rather than build the content themselves.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object OriginalBrowserLabels {
    /**
     * The description gives screen readers a name for this control, since it shows only an icon.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "Fermer")
    }

    /**
     * Chevrons point the way of travel, after the text for next and before it for previous; their
     * null descriptions leave the adjacent text to name the action.
     */
    internal val nextPageContent: @Composable RowScope.() -> Unit = {
        Text(text = "Suivant")
        Icon(imageVector = Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val previousPageContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.ChevronLeft, contentDescription = null)
        Text(text = "Précédent")
    }
}
