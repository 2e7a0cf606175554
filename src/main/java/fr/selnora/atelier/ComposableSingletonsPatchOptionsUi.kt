package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$PatchOptionsUiKt` {
    /**
     * Nothing is captured, so this single RowScope lambda serves every use.
     */
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$_2104943853`: @Composable RowScope.() -> Unit = {
        Text(text = "Rétablir le défaut de la source")
        Unit
    }
}
