package fr.selnora.atelier

import org.json.JSONObject

/** Le nom d'application derrière un paquet, via la carte d'apps de l'audit. */
class AppNameMapper(private val apps: JSONObject) : (String) -> CharSequence {
    /**
     * Used as the joinToString transform, so it is called once per icon.
     */
    override fun invoke(name: String): CharSequence = appName(apps, name)
}

/** The name [apps] gives [pkg], or the package name itself. */
internal fun appName(apps: JSONObject, pkg: String): String = apps.optJSONObject(pkg)?.optString("name")?.takeIf { it.isNotBlank() } ?: pkg
