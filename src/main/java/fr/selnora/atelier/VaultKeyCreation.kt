package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VaultKeyCreation(
    private val relay: Relay,
    private val keyStatus: MutableState<String>,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { relay.vault.generate() }
        // Only the first 16 certificate characters are shown, and take(16) keeps shorter values
        // whole.
        keyStatus.value = "Clé créée · ${relay.vault.certificate().take(16)}…"
    }
}
