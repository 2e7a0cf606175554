package fr.selnora.atelier

import androidx.lifecycle.ViewModel

/** Conserve l’heure de début de session au premier plan à travers les changements de configuration. */
class IncidentForegroundSession : ViewModel() {
    private var startedAtMillis = 0L
    var requestedId: String = ""

    fun start(nowMillis: Long): Long {
        // The first start wins; later calls, including after rotation, return that time.
        if (startedAtMillis == 0L) startedAtMillis = nowMillis
        return startedAtMillis
    }

    fun stop(changingConfigurations: Boolean) {
        // A configuration change keeps the start time; any other stop resets it.
        if (!changingConfigurations) startedAtMillis = 0L
    }
}
