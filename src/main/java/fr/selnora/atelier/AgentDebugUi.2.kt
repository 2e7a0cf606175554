package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level vals keep one lambda instance that captures no state, so every recomposition reuses
 * the same object.
 */
private val openLaboratoryButtonContent: @Composable RowScope.() -> Unit = {
    Text("Ouvrir le laboratoire")
}

private val closeAgentButtonContent: @Composable RowScope.() -> Unit = {
    Text("Fermer")
}

private val laboratoryTitle: @Composable () -> Unit = { Text("Laboratoire de test") }

private val advanceButtonContent: @Composable RowScope.() -> Unit = {
    Text("Avancer")
}

private val resetSimulatedDataButtonContent: @Composable RowScope.() -> Unit = {
    Text("Réinitialiser les données simulées")
}
