/*
 * Shows the patch and install status of one package, driven by its profile JSON, and renders
 * nothing at all when the profile is null. It draws the changelog card, then looks up the
 * installed app under a mapped package name. Text lines follow for the installed build, the patch
 * version and channel, and the optional notices in "patch_status". A final note appears when the
 * installed version code sits at the Int maximum.
 */
package fr.selnora.atelier

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

@Composable
fun PatchUpdateStatus(pkg: String, profile: JSONObject?) {
	if (profile == null) return
	val context = LocalContext.current
	PatchChangelogCard(pkg, Relay(context))
	// For these two packages, the installed app is looked up under its app.landadex name.
	val installedPkg = when (pkg) {
		"com.google.android.youtube" -> "app.landadex.android.youtube"
		"com.google.android.apps.youtube.music" -> "app.landadex.android.apps.youtube.music"
		else -> pkg
	}
	// getPackageInfo throws when the package is not installed, and runCatching turns that into
	// null so the installed line is skipped.
	val installed = runCatching { context.packageManager.getPackageInfo(installedPkg, 0) }.getOrNull()
	if (installed != null) Text("Installée : ${installed.versionName} · build Android ${installed.longVersionCode}", style = MaterialTheme.typography.bodySmall)
	val status = profile.optJSONObject("patch_status")
	// A blank or missing available_version shows "à vérifier"; the channel defaults to "stable",
	// and any value other than "dev" is shown as Stable.
	Text("Patchs : ${status?.optString("available_version")?.takeIf { it.isNotBlank() } ?: "à vérifier"} · ${if (profile.optString("patch_channel", "stable") == "dev") "Développement" else "Stable"}", style = MaterialTheme.typography.bodySmall)
	// A JSON null read with optString comes back as the text "null", so that text is filtered out
	// along with blanks.
	status?.optString("available_application_version")?.takeIf { it.isNotBlank() && it != "null" }?.let { Text("Version récente déclarée par la source : $it", style = MaterialTheme.typography.bodySmall) }
	status?.takeIf { it.optBoolean("application_update_available") }?.let { Text("Une version de l’application plus récente que la dernière préparation est disponible.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium) }
	status?.takeIf { it.optBoolean("patch_update_available") }?.let { Text("Nouveaux patchs disponibles · la version de l’application peut rester identique", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium) }
	if (profile.flag("experimental", false)) Text("Versions d’application expérimentales autorisées", style = MaterialTheme.typography.labelSmall)
	status?.optString("message")?.takeIf { it.isNotBlank() }?.let { Text("Sélection à vérifier : $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
	// Only fires when versionCode equals 2147483647 and the looked-up name starts with
	// app.landadex.android., for example the YouTube package mapped to
	// app.landadex.android.youtube.
	if (installed?.longVersionCode == Int.MAX_VALUE.toLong() && installedPkg.startsWith("app.landadex.android.")) {
		val trusted = ReadyUpdates.trustedInstalledSourceVersion(context, installed)
		// With no trusted source version, the text says the real version comes from the APK
		// version instead.
		val trustedText = if (trusted == null) " La version réelle est lue depuis la version de l’APK." else " Version source vérifiée : $trusted."
		Text("Code Android maximal utilisé pour bloquer les mises à jour Play Store.$trustedText", style = MaterialTheme.typography.bodySmall)
	}
}
