package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$PatchChangelogUiKt` {
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$_1845982557`: @Composable RowScope.() -> Unit = {
        Text(text = "Publication originale")
        Unit
    }

    /**
     * With no text label in this lambda, the icon carries its own description.
     */
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$1785102152`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Refresh, contentDescription = "Actualiser le journal")
        Unit
    }
}
