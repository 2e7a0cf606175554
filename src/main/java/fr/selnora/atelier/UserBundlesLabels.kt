/*
 * Holds three fixed French text labels as composable lambdas with a RowScope receiver, so
 * button-style rows can reuse them.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UserBundlesLabels {

    @JvmField
    val applyLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Appliquer")
    }

    @JvmField
    val updateLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Mettre à jour")
    }

    @JvmField
    val deleteLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Supprimer")
    }
}
