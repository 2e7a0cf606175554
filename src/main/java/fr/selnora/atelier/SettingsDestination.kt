/*
 * Holds one settings entry; searchKey is derived once from title, summary and keywords joined by
 * spaces.
 */
package fr.selnora.atelier

import androidx.compose.ui.graphics.vector.ImageVector

data class SettingsDestination(
    val id: String,
    val group: String,
    val title: String,
    val summary: String,
    val keywords: String,
    val icon: ImageVector,
) {
    val searchKey = settingsSearchKey("$title $summary $keywords")
}
