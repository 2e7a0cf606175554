package fr.selnora.atelier

import android.content.Context

/**
 * As a Context extension, the receiver goes straight to Incidents.all.
 */
private suspend fun Context.loadIncidents() = Incidents.all(this)
