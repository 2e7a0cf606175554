package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * None of these lambdas captures state, so the single instance held by this object serves every
 * composition that uses it. All labels are fixed French UI text.
 */
internal object `ComposableSingletons$AppConfigurationKt` {
    internal val `lambda$2109367500`: @Composable RowScope.() -> Unit = { Text("Recommandés") }
    internal val `lambda$387369668`: @Composable () -> Unit = { Text("Options JSON par nom de patch") }
    /**
     * No progress value is passed, so the bar is indeterminate and spans the row width.
     */
    internal val `lambda$35829195`: @Composable LazyItemScope.() -> Unit = { LinearProgressIndicator(Modifier.fillMaxWidth()) }
    /**
     * The wording tells the user that existing selections are kept. Keep it in step with what the
     * screen does when no version is listed.
     */
    internal val `lambda$1138316871`: @Composable LazyItemScope.() -> Unit = {
        Text("Aucune version déclarée compatible avec cet Android et ses architectures. Les sélections existantes sont conservées.")
    }
    internal val `lambda$1605804381`: @Composable LazyItemScope.() -> Unit = {
        Text("1 · Version et source", style = MaterialTheme.typography.headlineSmall)
    }
    internal val `lambda$_1277285083`: @Composable LazyItemScope.() -> Unit = {
        Text("Ce réglage est distinct du canal des patchs. Les versions sont classées par numéro d’application ; « expérimentale » décrit le niveau de test par la source.", style = MaterialTheme.typography.bodySmall)
    }
    internal val `lambda$_2114662216`: @Composable LazyItemScope.() -> Unit = {
        Text("Les dépendances nécessaires sont ajoutées par le moteur. Le brouillon ne lance aucun traitement. Confirmez ensuite l’ajout depuis la liste des applications.", style = MaterialTheme.typography.bodySmall)
    }

    internal val `lambda$2010333934`: @Composable () -> Unit = { Text("Rechercher un patch") }
    /**
     * The string is the icon's content description, which accessibility services read aloud
     * instead of showing it.
     */
    internal val `lambda$_1555799292`: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Fermer la configuration") }

    internal val `lambda$_1466440806`: @Composable RowScope.() -> Unit = { Text("Automatique · dernière compatible") }

    internal val `lambda$_426314060`: @Composable RowScope.() -> Unit = { Text("Fermer") }

    internal val `lambda$1547768940`: @Composable RowScope.() -> Unit = { Text("Annuler") }

    internal val `lambda$1685402905`: @Composable RowScope.() -> Unit = { Text("Choisir les patchs") }
    /**
     * This is a separate instance from the other "Annuler" label, so editing one leaves the other
     * unchanged.
     */
    internal val `lambda$1312901666`: @Composable RowScope.() -> Unit = { Text("Annuler") }

    internal val `lambda$1036828175`: @Composable RowScope.() -> Unit = { Text("Enregistrer le brouillon") }

    internal val `lambda$_1777630002`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "Fermer le choix de version")
    }
    internal val `lambda$_114852325`: @Composable () -> Unit = { Text("Version compatible") }
    internal val `lambda$125795203`: @Composable RowScope.() -> Unit = { Text("Revenir au choix automatique") }
    internal val `lambda$_1815243595`: @Composable RowScope.() -> Unit = { Text("Effacer") }
}
