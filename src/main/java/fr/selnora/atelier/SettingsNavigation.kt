/*
 * Builds a searchable settings directory and a detail view for one chosen entry. A fixed list of
 * destinations is filtered by accent- and case-insensitive search terms, grouped under headings,
 * and shown as buttons. The caller owns the query text and the selected id. Each button reports
 * its id through onSelect. When that id matches a destination, the navigator swaps the directory
 * for a scrollable area and hands the id to the caller's content lambda to draw the page.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.BatterySaver
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.Normalizer
import java.util.Locale

/**
 * List order sets the order of headings and of entries within each group. Ids must be unique: they
 * are matched against the selected id and also used as lazy-list item keys.
 */
val settingsDestinations = listOf(
    SettingsDestination("appearance", "Au quotidien", "Apparence", "Thème clair ou sombre, couleurs du téléphone", "material you systeme", Icons.Outlined.Palette),
    SettingsDestination("applications", "Au quotidien", "Liste des applications", "Favoris et visibilité du catalogue", "masque afficher recherche", Icons.Outlined.Apps),
    SettingsDestination("shortcuts", "Au quotidien", "Accès rapides", "Widget, tuile et bulle de progression", "superposition raccourcis ecran accueil", Icons.Outlined.Widgets),
    SettingsDestination("preparation", "Préparations et suivi", "Préparation", "VPS ou téléphone, fréquence des vérifications", "patch automatique mode declencher heures", Icons.Outlined.Build),
    SettingsDestination("schedule", "Préparations et suivi", "Calendrier des propositions", "Jour de la semaine, période du mois et horaires", "debut milieu fin mois semaine lundi mardi mercredi jeudi vendredi samedi dimanche nuit heure delai", Icons.Outlined.Schedule),
    SettingsDestination("background", "Préparations et suivi", "Arrière-plan et autorisations", "Mode économe ou continu, reprise du suivi", "batterie notifications permissions installation", Icons.Outlined.BatterySaver),
    SettingsDestination("updates", "Préparations et suivi", "Mises à jour d’Atelier", "Versions du contrôleur et du moteur Android", "version verifier installer mise a jour", Icons.Outlined.SystemUpdate),
    SettingsDestination("shizuku", "Préparations et suivi", "Shizuku", "Installation et vérification des APK avec le service ADB", "installer mise a jour privilege shell splits certificat", Icons.Outlined.Security),
    SettingsDestination("exports", "Fichiers et signature", "Dossier des APK", "Choisir le dossier et la sauvegarde automatique", "export sauvegarder copie stockage fichier", Icons.Outlined.FolderOpen),
    SettingsDestination("signing", "Fichiers et signature", "Clé de signature", "Importer la clé Landadex ou créer une clé locale", "certificat mot passe alias bks pkcs12 jks", Icons.Outlined.Key),
    SettingsDestination("import", "Fichiers et signature", "Importer une sélection", "Retrouver les choix Landadex Manager et CLI", "json options sauvegarde restauration", Icons.Outlined.FileUpload),
    SettingsDestination("configuration", "Connexion et aide", "Configuration et guide", "Configuration de ce téléphone et prise en main", "installation aide demarrage", Icons.Outlined.Tune),
    SettingsDestination("association", "Connexion et aide", "Association privée", "Adresse du serveur et code d’association", "connexion serveur https qr lien compte", Icons.Outlined.Link),
    SettingsDestination("diagnostics", "Connexion et aide", "Diagnostics privés", "Erreurs expurgées et contrôle de diagnostic", "journaux logs agent adb confidentialite", Icons.Outlined.BugReport),
    SettingsDestination("about", "Connexion et aide", "À propos", "Sources, licences et indépendance d’Atelier", "landadex gpl notices", Icons.Outlined.Info)
)

/**
 * Strips accents by splitting letters into base plus combining marks with NFD and then deleting
 * the marks; lowercases with the root locale so the result does not depend on the device language.
 * For example, "  Clé " becomes "cle".
 */
fun settingsSearchKey(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT)
        .trim()

/**
 * Normalizes the query and splits it on whitespace. Blank pieces are dropped, so an empty or
 * all-space query gives no terms. Since all() on an empty list is true, that returns every
 * destination.
 */
fun matchingSettings(query: String): List<SettingsDestination> {
    val terms = settingsSearchKey(query).split("\\s+".toRegex()).filter { it.isNotBlank() }
    // A destination matches only if every term is a substring of its searchKey. For example,
    // "batterie clé" needs both "batterie" and "cle" to appear in it.
    return settingsDestinations.filter { destination -> terms.all(destination.searchKey::contains) }
}

/**
 * Stateless: the query and selection come from the caller, and changes go back through onQuery and
 * onSelect. The component redraws only after the caller passes the new values back in.
 */
@Composable
fun SettingsNavigator(
    query: String,
    onQuery: (String) -> Unit,
    selected: String?,
    onSelect: (String?) -> Unit,
    content: @Composable (String) -> Unit
) {
    // An id that matches no destination is treated like null, so the directory is shown instead.
    val destination = settingsDestinations.find { it.id == selected }
    if (destination != null) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Sends null to leave the detail page and return to the directory.
            AgentTextButton("settings.directory", "Tous les réglages", { onSelect(null) }) {
                Text("Tous les réglages")
            }
            // The scroll state is remembered inside this key. Switching to another destination
            // therefore starts at the top instead of reusing the previous page's scroll offset.
            key(destination.id) {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) { content(destination.id) }
            }
        }
        // Ends composition here so the detail page and the directory are never drawn together.
        return
    }

    // Filtering runs again only when the query text changes, not on every recomposition.
    val matches = remember(query) { matchingSettings(query) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            AgentOutlinedTextField(
                "settings.search",
                "Rechercher un réglage",
                false,
                query,
                onQuery,
                Modifier.weight(1f),
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                singleLine = true,
                placeholder = { Text("batterie, clé, horaires…") }
            )
            // The clear button appears only while there is text to erase.
            if (query.isNotEmpty()) AgentIconButton("settings.search.clear", "Effacer la recherche", { onQuery("") }) {
                Icon(Icons.Outlined.Close, null)
            }
        }
        // With no matches, a hint and a reset button are shown. The empty list below is still
        // composed.
        if (matches.isEmpty()) {
            Text(
                "Aucun réglage trouvé. Essayez « batterie », « clé » ou « horaires ».",
                style = MaterialTheme.typography.bodyMedium
            )
            AgentTextButton("settings.search.reset", "Afficher tous les réglages", { onQuery("") }) {
                Text("Afficher tous les réglages")
            }
        }
        // The list takes the remaining height through weight, so the search row stays fixed above
        // it.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // groupBy keeps groups in the order they first appear and keeps list order inside each
            // group. Headings therefore follow settingsDestinations.
            matches.groupBy { it.group }.forEach { (group, entries) ->
                item(key = "group:$group", contentType = "heading") {
                    Text(
                        group,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(top = 12.dp, bottom = 6.dp)
                    )
                }
                // Entries are keyed by their raw id, while headings use a "group:" prefix, which
                // keeps the two kinds of keys in separate spaces.
                items(entries, key = SettingsDestination::id, contentType = { "destination" }) { entry ->
                    AgentFilledTonalButton(
                        "settings.open.${entry.id}",
                        entry.title,
                        { onSelect(entry.id) },
                        Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)
                    ) {
                        Icon(entry.icon, null)
                        Spacer(Modifier.width(14.dp))
                        // The weighted text column fills the space between the icons, so the
                        // chevron stays at the trailing edge.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(entry.title, style = MaterialTheme.typography.titleMedium)
                            Text(entry.summary, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.Outlined.ChevronRight, null)
                    }
                }
            }
        }
    }
}
