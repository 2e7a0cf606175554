package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val hiddenApplicationsTitle: @Composable () -> Unit = { Text("Applications masquées") }

/**
 * The LazyItemScope receiver types these as lazy-list item content, so they scroll along with the
 * list's other entries.
 */
private val showHintItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Réafficher ne réactive pas automatiquement le patchage. Les sélections et options sont conservées.",
    )
}

private val noHiddenApplicationsItem: @Composable LazyItemScope.() -> Unit = {
    Text("Aucune application masquée.")
}

private val closeButtonContent: @Composable RowScope.() -> Unit = { Text("Fermer") }

private val showButtonContent: @Composable RowScope.() -> Unit = { Text("Réafficher") }
