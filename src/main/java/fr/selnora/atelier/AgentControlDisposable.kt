/*
 * Removes its control from AtelierAgent when the Compose effect is disposed.
 */
package fr.selnora.atelier

import androidx.compose.runtime.DisposableEffectResult

internal class AgentControlDisposable(private val control: AgentControl) : DisposableEffectResult {
    override fun dispose() {
        AtelierAgent.remove(control)
    }
}
