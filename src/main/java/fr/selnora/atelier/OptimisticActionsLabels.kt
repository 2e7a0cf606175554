/*
 * Holds the French retry label as a composable lambda meant to fill a button's row content.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object OptimisticActionsLabels {
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Réessayer")
    }
}
