package fr.selnora.atelier

import org.json.JSONObject

fun preparationRecipeSummary(recipe: JSONObject): String {
    // For example, version 3 and patch_version 12 on "dev" give "Application 3 · patchs 12 ·
    // Développement".
    val version = preparationReportValue(recipe, "version")?.let { "Application $it" } ?: "Version non déterminée"
    val patches = preparationReportValue(recipe, "patch_version") ?: "—"
    // Any value other than "dev", including a missing one, counts as Stable.
    val channel = if (preparationReportValue(recipe, "patch_channel") == "dev") "Développement" else "Stable"
    return "$version · patchs $patches · $channel"
}
