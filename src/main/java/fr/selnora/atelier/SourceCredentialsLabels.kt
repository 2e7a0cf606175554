/*
 * Holds the French text of the source credentials screen as Compose lambdas: the RowScope ones fit
 * button content slots, and the two with no receiver fit slots that take none.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels are single shared lambdas, so every slot receiving them gets the same instance on each
 * recomposition.
 */
internal object SourceCredentialsLabels {

    @JvmField
    val saveButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Enregistrer")
    }

    @JvmField
    val closeButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Fermer")
    }

    @JvmField
    val githubPrivateAccessLabel: @Composable (() -> Unit) = {
        Text(text = "Accès privé GitHub")
    }

    @JvmField
    val newGithubTokenLabel: @Composable (() -> Unit) = {
        Text(text = "Nouveau jeton GitHub")
    }

    @JvmField
    val testAccessLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Tester l\u2019accès")
    }

    @JvmField
    val removeAccessLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Retirer l\u2019accès")
    }
}
