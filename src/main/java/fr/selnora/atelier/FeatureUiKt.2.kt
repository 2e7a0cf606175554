package fr.selnora.atelier

import org.json.JSONObject

fun sourcePackages(source: JSONObject): List<String> =
    source.optJSONArray("packages")?.strings() ?: emptyList()

// Prefers the favorite packages and falls back to all packages when none is a favorite.
fun sourceIconPackages(
    packages: List<String>,
    favorites: Set<String>,
    limit: Int = 5,
): List<String> {
    val favoritePackages = packages.filter { it in favorites }
    return (favoritePackages.ifEmpty { packages }).take(limit)
}

fun sourceMatches(source: JSONObject, query: String, appName: (String) -> String): Boolean {
    val normalized = query.trim()
    // A blank or whitespace-only query matches every source.
    if (normalized.isEmpty()) return true
    return source.optString("name").contains(normalized, true) ||
        source.optString("locator").contains(normalized, true) ||
        sourcePackages(source).any { it.contains(normalized, true) || appName(it).contains(normalized, true) }
}

fun sourceLocatorsFromText(text: String): List<String> {
    // A linked set drops duplicate locators and keeps first-seen order, so https URLs come before
    // owner/repo lines.
    val results = linkedSetOf<String>()
    Regex("""https://[^\s"'<>,\]\)]+""").findAll(text).forEach {
        // Strips trailing dots and semicolons, such as those left by a URL that ends a sentence.
        results += it.value.trimEnd('.', ';')
    }
    // Lines of the form "owner/repo" are taken as GitHub repositories.
    text.lineSequence()
        .map { it.trim() }
        .filter { it.matches(Regex("""[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+""")) }
        .forEach { results += "https://github.com/$it" }
    return results.take(50)
}
