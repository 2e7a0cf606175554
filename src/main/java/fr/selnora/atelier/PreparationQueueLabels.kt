package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The labels of the preparation queue (the support batches in Activité). Each is built once when
 * the object initializes, so every use gets the same instance.
 */
internal object PreparationQueueLabels {
    internal val removeFromActivityIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.RemoveCircleOutline,
            "Retirer de l’activité",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * These take a RowScope receiver but ignore it, so they fit Row-shaped content slots.
     */
    internal val taskDetailsLabel: @Composable RowScope.() -> Unit = {
        Text("Détails du traitement")
    }

    internal val restartLabel: @Composable RowScope.() -> Unit = {
        Text("Redémarrer")
    }

    internal val saveApkLabel: @Composable RowScope.() -> Unit = {
        Text("Sauvegarder l’APK")
    }

    internal val resumeLabel: @Composable RowScope.() -> Unit = {
        Text("Reprendre")
    }

    internal val cancelItemLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    /**
     * The padding sits on the Text itself, so the label keeps 16dp horizontal and 10dp vertical
     * spacing in any container.
     */
    internal val pauseLabel: @Composable () -> Unit = {
        Text("Pause", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.onSecondaryContainer)
    }

    /**
     * This repeats the label of cancelItemLabel but is its own instance, so the two stay separate instances.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }
}
