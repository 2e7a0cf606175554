package fr.selnora.atelier

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared, capture-free composable lambdas used by the MainActivity screens. */
public object `ComposableSingletons$MainActivityKt` {

    /**
     * Each val in this object is initialized once, so every caller gets the same lambda instance
     * across recompositions. None of these lambdas capture anything, so sharing one instance is
     * safe.
     */
    internal val `lambda$_1965550338`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.KeyboardArrowUp, contentDescription = "Revenir en haut de page")
    }

    /**
     * Several labels repeat further down, such as "Annuler" and "Conserver". Each is a separate
     * val, so editing one leaves the others unchanged.
     */
    internal val `lambda$_525673644`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.ArrowBack, contentDescription = "Retour")
    }

    internal val `lambda$995381281`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Terminal, contentDescription = "Journal en direct")
    }

    internal val `lambda$1389504918`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Notifications, contentDescription = "Notifications")
    }

    /**
     * A null contentDescription gives accessibility services no label for this icon. Any spoken
     * label has to come from the element around it.
     */
    internal val `lambda$517632453`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Settings, contentDescription = null)
    }

    /**
     * This renders the same as lambda$995381281 but is a distinct instance, so the two are not the
     * same reference.
     */
    internal val `lambda$_24510759`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Terminal, contentDescription = "Journal en direct")
    }

    internal val `lambda$_1087786610`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Notifications, contentDescription = "Notifications")
    }

    internal val `lambda$_2085340803`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Settings, contentDescription = null)
    }

    internal val `lambda$1807555321`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "Effacer la recherche")
    }

    internal val `lambda$591614646`: @Composable () -> Unit = {
        Text(text = "Rechercher une application")
    }

    /**
     * A null description here too, so the search field's own label and placeholder carry the
     * meaning.
     */
    internal val `lambda$_1571278074`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
    }

    internal val `lambda$_1721060966`: @Composable () -> Unit = {
        Text(text = "Toutes")
    }

    /**
     * RowScope places these side by side. The 18.dp icon plus the 6.dp spacer put the text 24.dp
     * from the start of the row.
     */
    internal val `lambda$835960542`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.VisibilityOff,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Masquer cette application")
    }

    /**
     * RowScope lambdas like this one fit slots whose content is a RowScope, such as material3
     * button content.
     */
    internal val `lambda$_2001621070`: @Composable RowScope.() -> Unit = {
        Text(text = "Utiliser l’original installé")
    }

    internal val `lambda$_1737437207`: @Composable RowScope.() -> Unit = {
        Text(text = "Choisir un APK de référence")
    }

    internal val `lambda$_1292008466`: @Composable RowScope.() -> Unit = {
        Text(text = "Choisir un original compatible")
    }

    internal val `lambda$_1947836588`: @Composable RowScope.() -> Unit = {
        Text(text = "Dépendance : MicroG RE")
    }

    internal val `lambda$106572464`: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir le suivi détaillé")
    }

    internal val `lambda$1407056294`: @Composable RowScope.() -> Unit = {
        Text(text = "Ajouter cette mise à jour au lot")
    }

    internal val `lambda$1993285075`: @Composable RowScope.() -> Unit = {
        Text(text = "Gérer les applications masquées")
    }

    /**
     * The argument is a constant, which keeps this lambda capture-free and shareable. The string
     * is passed exactly as written.
     */
    internal val `lambda$_1534647738`: @Composable LazyItemScope.() -> Unit = {
        MutationFeedback("activity:all")
    }

    internal val `lambda$_389049337`: @Composable RowScope.() -> Unit = {
        Text(text = "Retirer les tentatives terminées")
    }

    /**
     * LazyItemScope lambdas are meant to be passed as a lazy list item's content.
     */
    internal val `lambda$_1489887894`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Sélectionnez des applications puis confirmez leur ajout pour créer une file.")
    }

    internal val `lambda$_457919159`: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler le lot")
    }

    internal val `lambda$1344716565`: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(14.dp)) {
            // The titleMedium heading sits above the bodySmall explanation, and the Column stacks
            // them in that order.
            Text(text = "Propositions en attente", style = MaterialTheme.typography.titleMedium)
            Text(
                text = "Instagram suit uniquement la plage horaire. Les autres applications suivent aussi le jour de la semaine et la période du mois.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * `lambda$1344716565` is read only when this lambda runs, after the object is fully
     * initialized. Reordering the two vals therefore changes nothing.
     */
    internal val `lambda$479140257`: @Composable LazyItemScope.() -> Unit = {
        OutlinedCard(modifier = Modifier.fillMaxWidth(), content = `lambda$1344716565`)
    }

    internal val `lambda$1265490914`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Autres préparations", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * headlineSmall marks section headers in the list, while titleMedium marks sub-headings within
     * a section.
     */
    internal val `lambda$2051841571`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Préparations mises de côté", style = MaterialTheme.typography.headlineSmall)
    }

    internal val `lambda$38053576`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Rapports et diagnostics", style = MaterialTheme.typography.headlineSmall)
    }

    internal val `lambda$284766484`: @Composable RowScope.() -> Unit = {
        Text(text = "Gérer et masquer les rapports")
    }

    internal val `lambda$_1456775068`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Aucun rapport à traiter.")
    }

    internal val `lambda$791045163`: @Composable RowScope.() -> Unit = {
        Text(text = "Voir le rapport et diagnostiquer")
    }

    internal val `lambda$1610754890`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Historique", style = MaterialTheme.typography.headlineSmall)
    }

    internal val `lambda$_752263348`: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler les préparations en cours")
    }

    internal val `lambda$_151395639`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "APK à récupérer", style = MaterialTheme.typography.titleMedium)
    }

    internal val `lambda$1149169345`: @Composable RowScope.() -> Unit = {
        Text(text = "Récupérer et installer")
    }

    internal val `lambda$1675348624`: @Composable RowScope.() -> Unit = {
        Text(text = "Sauvegarder l’APK")
    }

    internal val `lambda$2098154213`: @Composable RowScope.() -> Unit = {
        Text(text = "Retirer / repatcher")
    }

    internal val `lambda$_875138641`: @Composable () -> Unit = {
        Text(text = "Serveur HTTPS")
    }

    internal val `lambda$_1120421992`: @Composable () -> Unit = {
        Text(text = "Code ou lien d’association")
    }

    /**
     * The 1–24 range appears only as display text. This lambda does not check or limit any value.
     */
    internal val `lambda$219687792`: @Composable () -> Unit = {
        Text(text = "Vérification toutes les … heures (1–24)")
    }

    internal val `lambda$1857890250`: @Composable RowScope.() -> Unit = {
        Text(text = "Enregistrer la fréquence")
    }

    internal val `lambda$_1885626638`: @Composable () -> Unit = {
        Text(text = "Alias de la clé")
    }

    /**
     * Only the label text lives here. The password value itself is held by whichever field uses
     * this label.
     */
    internal val `lambda$_2130909989`: @Composable () -> Unit = {
        Text(text = "Mot de passe du fichier (souvent vide)")
    }

    internal val `lambda$587832570`: @Composable () -> Unit = {
        Text(text = "Mot de passe de la clé")
    }

    internal val `lambda$_531154162`: @Composable RowScope.() -> Unit = {
        Text(text = "Importer la clé Landadex")
    }

    internal val `lambda$619961361`: @Composable RowScope.() -> Unit = {
        Text(text = "Créer une nouvelle clé")
    }

    internal val `lambda$847402253`: @Composable RowScope.() -> Unit = {
        Text(text = "Importer le JSON de sélection")
    }

    internal val `lambda$1207462562`: @Composable RowScope.() -> Unit = {
        Text(text = "Créer")
    }

    internal val `lambda$177565385`: @Composable () -> Unit = {
        Text(text = "Créer un bundle")
    }

    internal val `lambda$59629528`: @Composable () -> Unit = {
        Text(text = "Nom du bundle")
    }

    internal val `lambda$_1085618464`: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val `lambda$1589538341`: @Composable RowScope.() -> Unit = {
        Text(text = "Supprimer")
    }

    internal val `lambda$_1301559769`: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val `lambda$_1696099554`: @Composable () -> Unit = {
        Text(text = "Supprimer le bundle ?")
    }

    /**
     * This text tells the user what bundle deletion keeps. It has to stay in step with what
     * deleting a bundle actually removes.
     */
    internal val `lambda$_994164961`: @Composable () -> Unit = {
        Text(text = "Les profils, sélections et applications ne seront pas supprimés.")
    }

    internal val `lambda$1623830101`: @Composable () -> Unit = {
        Text(text = "Action reçue par lien")
    }

    internal val `lambda$_1475525858`: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val `lambda$_1974082660`: @Composable RowScope.() -> Unit = {
        Text(text = "Confirmer")
    }

    internal val `lambda$1037553879`: @Composable () -> Unit = {
        Text(text = "Retirer cet APK prêt ?")
    }

    /**
     * This text states what is kept: the installed app, the chosen patches, the key and the
     * report. Keep it in step with the removal action offered by lambda$1887779990 and
     * lambda$1734608414.
     */
    internal val `lambda$1286832280`: @Composable () -> Unit = {
        Text(
            text = "Seule la copie prête sur ce téléphone sera retirée. L’application installée, les patchs choisis, la clé et le rapport sont conservés. Vous pouvez demander un nouveau patchage.",
        )
    }

    internal val `lambda$1734608414`: @Composable RowScope.() -> Unit = {
        Text(text = "Retirer et repatcher")
    }

    internal val `lambda$1887779990`: @Composable RowScope.() -> Unit = {
        Text(text = "Retirer seulement")
    }

    internal val `lambda$1178886541`: @Composable RowScope.() -> Unit = {
        Text(text = "Conserver")
    }

    internal val `lambda$1575346377`: @Composable RowScope.() -> Unit = {
        Text(text = "Redémarrer")
    }

    /**
     * This text states that restarting reuses the same original, patches and options, and leaves
     * other queued preparations alone. Keep it in step with the restart action behind
     * lambda$1575346377.
     */
    internal val `lambda$1773774915`: @Composable () -> Unit = {
        Text(
            text = "L’étape active sera arrêtée avant de refaire le patch avec le même original, les mêmes patchs et options. Les autres préparations restent dans leur file.",
        )
    }

    internal val `lambda$_2052239029`: @Composable RowScope.() -> Unit = {
        Text(text = "Conserver")
    }

    internal val `lambda$_707399678`: @Composable () -> Unit = {
        Text(text = "Redémarrer cette préparation ?")
    }

    internal val `lambda$865710790`: @Composable () -> Unit = {
        Text(text = "Actions rapides")
    }

    internal val `lambda$_1448094427`: @Composable () -> Unit = {
        Text(text = "Suivre l’activité ou préparer les applications configurées.")
    }

    internal val `lambda$_1540547489`: @Composable RowScope.() -> Unit = {
        Text(text = "Préparer")
    }

    internal val `lambda$_1873190627`: @Composable RowScope.() -> Unit = {
        Text(text = "Activité")
    }

    internal val `lambda$1026097301`: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val `lambda$681269139`: @Composable RowScope.() -> Unit = {
        Text(text = "Confirmer la référence")
    }

    internal val `lambda$696770828`: @Composable () -> Unit = {
        Text(text = "Certificat de référence")
    }

    internal val `lambda$617345232`: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
    }

    internal val `lambda$707405522`: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val `lambda$772652352`: @Composable RowScope.() -> Unit = {
        Text(text = "Journal en direct")
    }

    internal val `lambda$_31388471`: @Composable () -> Unit = {
        Text(text = "Suivi du traitement")
    }

    internal val `lambda$1719346972`: @Composable () -> Unit = {
        Text(text = "Importer Landadex")
    }

    internal val `lambda$_1380008987`: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val `lambda$_1878565789`: @Composable RowScope.() -> Unit = {
        Text(text = "Importer")
    }

    internal val `lambda$_475781616`: @Composable () -> Unit = {
        Text(text = "Version de l’original")
    }

    internal val `lambda$_491283305`: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
    }

    internal val `lambda$313798048`: @Composable RowScope.() -> Unit = {
        Text(text = "Créer")
    }

    /**
     * The warning explains that a new key suits only new installations. It steers users who
     * already have apps toward importing their existing key instead.
     */
    internal val `lambda$406251110`: @Composable () -> Unit = {
        Text(
            text = "Cette clé convient aux nouvelles installations. Importez votre clé Landadex existante pour conserver la signature de vos applications.",
        )
    }

    internal val `lambda$_1574910969`: @Composable () -> Unit = {
        Text(text = "Créer une clé ?")
    }

    internal val `lambda$_18845090`: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }
}
