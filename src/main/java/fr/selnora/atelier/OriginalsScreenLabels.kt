/*
 * Provides French composable lambdas for a screen of originals, each typed to the scope of the
 * slot it fills: a row for button bodies, a lazy item for list entries.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object OriginalsScreenLabels {
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Refresh, contentDescription = "Actualiser")
    }

    /**
     * As a LazyItemScope extension, this can be passed straight to a lazy list's item call.
     */
    internal val noOriginalsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Aucun original à récupérer : le serveur trouve tout seul les APK de vos applications.",
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * The 18 dp size and 6 dp spacer keep the icon small and apart from the text, and its null
     * description lets the text alone name the action.
     */
    internal val importFileContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.UploadFile,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Importer un fichier (APK, APKM, XAPK)")
    }
}
