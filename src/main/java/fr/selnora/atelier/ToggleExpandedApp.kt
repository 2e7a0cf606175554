/*
 * Callback that expands this package's entry, or collapses it when it is already expanded.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState

internal class ToggleExpandedApp(
    private val pkg: String,
    private val expandedApp: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedApp.value = if (expandedApp.value == pkg) null else pkg
    }
}
