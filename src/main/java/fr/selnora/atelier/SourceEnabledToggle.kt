package fr.selnora.atelier

import android.content.Context
import org.json.JSONObject

/** Mémorise l'activation de la source choisie à l'interrupteur. */
class SourceEnabledToggle(
    private val ctx: Context,
    private val source: JSONObject,
) : (Boolean) -> Unit {
    /**
     * Saves the new switch state under this source's "enabled" key.
     */
    override fun invoke(enabled: Boolean) = sourcesScreenSourcePreference(ctx, source, "enabled", enabled)
}
