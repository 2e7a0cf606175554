package fr.selnora.atelier

import android.content.Context
import org.json.JSONObject

/** Mémorise la préférence pré-release de la source choisie. */
class SourcePrereleaseToggle(
    private val ctx: Context,
    private val source: JSONObject,
) : (Boolean) -> Unit {
    /**
     * Saves the new switch state under this source's "prerelease" key.
     */
    override fun invoke(prerelease: Boolean) = sourcesScreenSourcePreference(ctx, source, "prerelease", prerelease)
}
