package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver means these labels can only be called inside a Row-scoped content lambda,
 * such as a Button's content block.
 */
@Composable
internal fun RowScope.RetryPreparationLabel() = Text("Relancer cette préparation")

@Composable
internal fun RowScope.HideReportLabel() = Text("Masquer ce rapport")

/**
 * This has no RowScope receiver, so it can be called in any composable context, for example as a
 * text field label.
 */
@Composable
internal fun OptionalCommentLabel() = Text("Commentaire facultatif")

@Composable
internal fun RowScope.DeepDiagnosticLabel() = Text("Diagnostic approfondi")

@Composable
internal fun RowScope.CancelDiagnosticLabel() = Text("Annuler le diagnostic")

@Composable
internal fun RowScope.PlusTardLabel() = Text("Plus tard")

/**
 * The icon is marked decorative with a null contentDescription, so accessibility services skip it.
 */
@Composable
internal fun SearchIcon() = Icon(Icons.Outlined.Search, contentDescription = null)

@Composable
internal fun SearchSourceLabel() = Text("Rechercher une source ou une application")

@Composable
internal fun RepoUrlLabel() = Text("Dépôt GitHub / GitLab ou URL JSON")

@Composable
internal fun LinkIcon() = Icon(Icons.Outlined.Link, contentDescription = null)

@Composable
internal fun RowScope.AddSourceLabel() = Text("Ajouter la source")

/**
 * The 18.dp icon and 8.dp gap sit before the text. The icon has no contentDescription because the
 * text already names the action.
 */
@Composable
internal fun RowScope.AddByFileButtonContent() {
    Icon(Icons.Outlined.UploadFile, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Ajouter par fichier")
}

@Composable
internal fun RowScope.ImportLandadexLabel() = Text("Importer un export Landadex")

@Composable
internal fun RowScope.WatchFolderLabel() = Text("Surveiller un dossier d’exports")

@Composable
internal fun RowScope.SyncNowContent() {
    Icon(Icons.Outlined.Sync, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Synchroniser maintenant")
}

@Composable
internal fun RowScope.CleanContent() {
    Icon(Icons.Outlined.CleaningServices, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Nettoyer")
}

@Composable
internal fun RowScope.ArchivedSourcesLabel() = Text("Sources archivées")

@Composable
internal fun RowScope.NewBadgeLabel() = Text("Nouveau", modifier = Modifier.padding(horizontal = 4.dp))

/**
 * This uses a 4.dp gap instead of the 8.dp used by the other icon-and-text contents.
 */
@Composable
internal fun RowScope.ChangelogContent() {
    Icon(Icons.Outlined.History, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(4.dp)); Text("Changelog")
}

@Composable
internal fun RowScope.AddThisSourceLabel() = Text("Ajouter cette source")

@Composable
internal fun RowScope.CheckCompanionEngineLabel() = Text("Vérifier le moteur compagnon")

@Composable
internal fun RowScope.CloseLabel() = Text("Fermer")

@Composable
internal fun RowScope.OpenPostLabel() = Text("Ouvrir la publication")

@Composable
internal fun CleanSourcesLabel() = Text("Nettoyer les sources")

@Composable
internal fun RowScope.CancelLabel() = Text("Annuler")

@Composable
internal fun ArchivedSourcesTitle() = Text("Sources archivées")

/**
 * The LazyItemScope receiver limits this to an item block of a lazy list.
 */
@Composable
internal fun LazyItemScope.NoArchivedSourceItem() = Text("Aucune source archivée.")

@Composable
internal fun RowScope.RestoreLabel() = Text("Restaurer")

@Composable
internal fun RowScope.CloseDialogLabel() = Text("Fermer")
