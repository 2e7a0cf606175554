/*
 * Holds ready-made composable lambdas for the MainActivity screens: icons, fixed French labels,
 * list headers and dialog texts. Each is a val created once when the object is first touched, so
 * every read returns the same instance, and passing it as slot content keeps the parameter
 * reference equal across recompositions. The receiver type decides which slot a lambda fits. Plain
 * lambdas go to icon, title, text and field-label slots. RowScope lambdas go to content slots such
 * as Material3 buttons, LazyItemScope lambdas become single list items, and the ColumnScope lambda
 * is card content.
 */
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
public object MainActivityLabels {

    /**
     * The contentDescription is what screen readers announce for this icon. The icons that pass
     * null are treated as decorative and add no spoken label of their own.
     */
    internal val backToTopIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.KeyboardArrowUp, contentDescription = "Revenir en haut de page")
    }

    /**
     * Uses the outlined ArrowBack vector as is, so it points the same way whatever the layout
     * direction.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.ArrowBack, contentDescription = "Retour")
    }

    /**
     * Same vector and description as liveLogIcon, but a separate instance, so an identity check
     * between the two is false.
     */
    internal val topBarLiveLogIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Terminal, contentDescription = "Journal en direct")
    }

    /**
     * The visible icon and its spoken label are both "Notifications", so sighted and screen-reader
     * users get the same name.
     */
    internal val topBarNotificationsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Notifications, contentDescription = "Notifications")
    }

    /**
     * With contentDescription null the icon itself says nothing to accessibility services, so any
     * spoken name has to come from the element that encloses it.
     */
    internal val topBarSettingsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Settings, contentDescription = null)
    }

    /**
     * This renders the same as topBarLiveLogIcon but is a distinct instance, so the two are not the
     * same reference.
     */
    internal val liveLogIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Terminal, contentDescription = "Journal en direct")
    }

    /**
     * Matches topBarNotificationsIcon in look and description but is its own instance, so editing
     * one leaves the other unchanged.
     */
    internal val notificationsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Notifications, contentDescription = "Notifications")
    }

    /**
     * Same decorative settings icon as topBarSettingsIcon, kept as a separate val so the two
     * screens can diverge without touching each other.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Settings, contentDescription = null)
    }

    /**
     * Gives the close icon a description, so the clear action can be announced even though it is
     * shown as an icon only.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "Effacer la recherche")
    }

    /**
     * Takes no receiver, so its shape fits slots such as a text field's label or placeholder
     * rather than button content.
     */
    internal val searchApplicationLabel: @Composable () -> Unit = {
        Text(text = "Rechercher une application")
    }

    /**
     * Decorative search glyph; the spoken meaning has to come from searchApplicationLabel or the
     * surrounding field.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * Label for the filter that covers every application, in the feminine plural form that matches
     * the French word for applications.
     */
    internal val allFilterLabel: @Composable () -> Unit = {
        Text(text = "Toutes")
    }

    /**
     * The RowScope receiver puts the three children side by side: an 18 dp icon, a 6 dp horizontal
     * gap, then the text. Spacer.width only makes a gap because the parent lays out horizontally;
     * in a column it would add no vertical space.
     */
    internal val hideApplicationContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.VisibilityOff,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Masquer cette application")
    }

    internal val useInstalledOriginalLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Utiliser l’original installé")
    }

    internal val chooseReferenceApkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Choisir un APK de référence")
    }

    internal val chooseCompatibleOriginalLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Choisir un original compatible")
    }

    /**
     * Plain text with no icon, although it sits among action labels; whether it acts as a button
     * depends on the slot it is passed to.
     */
    internal val microGReDependencyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Dépendance : MicroG RE")
    }

    internal val openDetailedTrackingLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir le suivi détaillé")
    }

    internal val addUpdateToBatchLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ajouter cette mise à jour au lot")
    }

    internal val manageHiddenApplicationsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Gérer les applications masquées")
    }

    /**
     * Unlike the constant entries, this item delegates to MutationFeedback with the fixed key
     * "activity:all". What it shows is whatever MutationFeedback renders for that key, not
     * something defined in this object.
     */
    internal val activityMutationFeedbackItem: @Composable LazyItemScope.() -> Unit = {
        MutationFeedback("activity:all")
    }

    internal val clearFinishedAttemptsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Retirer les tentatives terminées")
    }

    /**
     * Shown as one whole list item, so the lazy list gives it a slot of its own next to the queue
     * entries.
     */
    internal val emptyQueueHintItem: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Sélectionnez des applications puis confirmez leur ajout pour créer une file.")
    }

    internal val cancelBatchLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler le lot")
    }

    /**
     * The ColumnScope receiver matches OutlinedCard's content parameter. The inner Column adds 14
     * dp of padding inside the card border and stacks a titleMedium title above a bodySmall
     * explanation.
     */
    internal val pendingProposalsCardContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(text = "Propositions en attente", style = MaterialTheme.typography.titleMedium)
            // The wording describes how each application's proposals are tracked; keep it in step
            // with the behaviour that produces the pending proposals.
            Text(
                text = "Instagram suit uniquement la plage horaire. Les autres applications suivent aussi le jour de la semaine et la période du mois.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * pendingProposalsCardContent is read only when this lambda runs, after the object is fully
     * initialized. Reordering the two vals therefore changes nothing.
     */
    internal val pendingProposalsItem: @Composable LazyItemScope.() -> Unit = {
        OutlinedCard(modifier = Modifier.fillMaxWidth(), content = pendingProposalsCardContent)
    }

    /**
     * Uses titleMedium, one step smaller than the headlineSmall used by the set-aside, reports and
     * history headers. This marks it as a sub-heading rather than a top-level section.
     */
    internal val otherPreparationsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Autres préparations", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * headlineSmall puts this header at the same level as reportsHeader and historyHeader.
     */
    internal val setAsidePreparationsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Préparations mises de côté", style = MaterialTheme.typography.headlineSmall)
    }

    internal val reportsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Rapports et diagnostics", style = MaterialTheme.typography.headlineSmall)
    }

    internal val manageReportsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Gérer et masquer les rapports")
    }

    /**
     * Single list item used as the empty-state line for the reports section.
     */
    internal val noReportsItem: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Aucun rapport à traiter.")
    }

    internal val viewReportLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Voir le rapport et diagnostiquer")
    }

    internal val historyHeader: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Historique", style = MaterialTheme.typography.headlineSmall)
    }

    internal val cancelRunningPreparationsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler les préparations en cours")
    }

    /**
     * titleMedium, like otherPreparationsHeader, so it reads as a sub-heading inside a larger
     * section.
     */
    internal val apksToFetchHeader: @Composable LazyItemScope.() -> Unit = {
        Text(text = "APK à récupérer", style = MaterialTheme.typography.titleMedium)
    }

    internal val fetchAndInstallLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Récupérer et installer")
    }

    internal val saveApkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Sauvegarder l’APK")
    }

    internal val removeOrRepatchLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Retirer / repatcher")
    }

    /**
     * Plain label for an input field, so it goes into a text field's label slot rather than a
     * button.
     */
    internal val httpsServerLabel: @Composable () -> Unit = {
        Text(text = "Serveur HTTPS")
    }

    internal val pairingCodeLabel: @Composable () -> Unit = {
        Text(text = "Code ou lien d’association")
    }

    /**
     * The text names an allowed range of 1 to 24 hours, but this label only shows it; enforcing
     * the range is up to whatever reads the field.
     */
    internal val checkHoursLabel: @Composable () -> Unit = {
        Text(text = "Vérification toutes les … heures (1–24)")
    }

    internal val saveFrequencyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Enregistrer la fréquence")
    }

    internal val keyAliasLabel: @Composable () -> Unit = {
        Text(text = "Alias de la clé")
    }

    /**
     * Label only; it applies no rule about whether the field may be left blank.
     */
    internal val storePasswordLabel: @Composable () -> Unit = {
        Text(text = "Mot de passe du fichier (souvent vide)")
    }

    internal val keyPasswordLabel: @Composable () -> Unit = {
        Text(text = "Mot de passe de la clé")
    }

    /**
     * Uses the name Landadex as given; the same name appears in newKeyWarningText and
     * landadexImportTitle, so a rename has to change all three.
     */
    internal val importLandadexKeyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Importer la clé Landadex")
    }

    internal val createNewKeyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Créer une nouvelle clé")
    }

    internal val importSelectionJsonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Importer le JSON de sélection")
    }

    /**
     * Same text as createKeyConfirmLabel but a separate instance tied to the bundle dialog.
     */
    internal val createBundleConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Créer")
    }

    internal val createBundleTitle: @Composable () -> Unit = {
        Text(text = "Créer un bundle")
    }

    internal val bundleNameLabel: @Composable () -> Unit = {
        Text(text = "Nom du bundle")
    }

    /**
     * Each dialog has its own "Annuler" val, so changing the wording for one dialog does not
     * affect the bundle deletion, link, reference, preparation or key dialogs.
     */
    internal val cancelBundleCreationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val deleteBundleLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Supprimer")
    }

    internal val cancelBundleDeletionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val deleteBundleTitle: @Composable () -> Unit = {
        Text(text = "Supprimer le bundle ?")
    }

    /**
     * States what deleting a bundle leaves in place; keep it in step with what the delete action
     * behind deleteBundleLabel removes.
     */
    internal val deleteBundleText: @Composable () -> Unit = {
        Text(text = "Les profils, sélections et applications ne seront pas supprimés.")
    }

    internal val linkActionTitle: @Composable () -> Unit = {
        Text(text = "Action reçue par lien")
    }

    internal val cancelLinkActionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val confirmLinkActionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Confirmer")
    }

    internal val discardReadyTitle: @Composable () -> Unit = {
        Text(text = "Retirer cet APK prêt ?")
    }

    /**
     * This text states what is kept: the installed app, the chosen patches, the key and the
     * report. Keep it in step with the removal action offered by discardOnlyLabel and
     * discardAndRepatchLabel.
     */
    internal val discardReadyText: @Composable () -> Unit = {
        Text(
            text = "Seule la copie prête sur ce téléphone sera retirée. L’application installée, les patchs choisis, la clé et le rapport sont conservés. Vous pouvez demander un nouveau patchage.",
        )
    }

    /**
     * Of the two removal choices this one also asks for a new patch, while discardOnlyLabel only
     * removes the ready copy.
     */
    internal val discardAndRepatchLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Retirer et repatcher")
    }

    internal val discardOnlyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Retirer seulement")
    }

    /**
     * Same "Conserver" text as keepPreparationLabel, but this one goes with the discard dialog.
     */
    internal val keepReadyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Conserver")
    }

    internal val restartPreparationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Redémarrer")
    }

    /**
     * This text states that restarting reuses the same original, patches and options, and leaves
     * other queued preparations alone. Keep it in step with the restart action behind
     * restartPreparationLabel.
     */
    internal val restartPreparationText: @Composable () -> Unit = {
        Text(
            text = "L’étape active sera arrêtée avant de refaire le patch avec le même original, les mêmes patchs et options. Les autres préparations restent dans leur file.",
        )
    }

    internal val keepPreparationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Conserver")
    }

    internal val restartPreparationTitle: @Composable () -> Unit = {
        Text(text = "Redémarrer cette préparation ?")
    }

    internal val quickActionsTitle: @Composable () -> Unit = {
        Text(text = "Actions rapides")
    }

    internal val quickActionsText: @Composable () -> Unit = {
        Text(text = "Suivre l’activité ou préparer les applications configurées.")
    }

    /**
     * prepareLabel and activityLabel are the two action labels that match the two activities named
     * in quickActionsText.
     */
    internal val prepareLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Préparer")
    }

    internal val activityLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Activité")
    }

    internal val cancelReferenceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val confirmReferenceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Confirmer la référence")
    }

    /**
     * Title only; the certificate details and the confirmation come from the dialog that uses it
     * together with confirmReferenceLabel.
     */
    internal val referenceCertificateTitle: @Composable () -> Unit = {
        Text(text = "Certificat de référence")
    }

    /**
     * Same "Fermer" text as closeOriginalVersionLabel, kept separate so each dialog can change its
     * wording on its own.
     */
    internal val closeDetailsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
    }

    internal val cancelPreparationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val liveLogLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Journal en direct")
    }

    internal val taskDetailsTitle: @Composable () -> Unit = {
        Text(text = "Suivi du traitement")
    }

    internal val landadexImportTitle: @Composable () -> Unit = {
        Text(text = "Importer Landadex")
    }

    internal val cancelLandadexImportLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val confirmLandadexImportLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Importer")
    }

    internal val originalVersionTitle: @Composable () -> Unit = {
        Text(text = "Version de l’original")
    }

    internal val closeOriginalVersionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
    }

    internal val createKeyConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Créer")
    }

    /**
     * Sets a new key apart from an imported Landadex key; keep it in step with
     * importLandadexKeyLabel and createKeyConfirmLabel.
     */
    internal val newKeyWarningText: @Composable () -> Unit = {
        Text(
            text = "Cette clé convient aux nouvelles installations. Importez votre clé Landadex existante pour conserver la signature de vos applications.",
        )
    }

    internal val createKeyTitle: @Composable () -> Unit = {
        Text(text = "Créer une clé ?")
    }

    /**
     * Last of the per-dialog "Annuler" labels; this one goes with the key creation dialog next to
     * createKeyConfirmLabel.
     */
    internal val cancelKeyCreationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }
}
