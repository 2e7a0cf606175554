/*
 * Shows a dialog listing the apps hidden from the list. It starts with a hint row, adds an
 * empty-state row when nothing is hidden, then gives each hidden app a row whose button passes its
 * package to onShow. The dialog never changes the list itself, so the caller must update hidden
 * after onShow for a row to disappear. Dismissing the dialog and pressing "Fermer" both call
 * onClose.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val hiddenApplicationsTitle: @Composable () -> Unit = { Text("Applications masquées") }

private val showHintItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Réafficher ne réactive pas automatiquement le patchage. Les sélections et options sont conservées.",
    )
}

private val noHiddenApplicationsItem: @Composable LazyItemScope.() -> Unit = {
    Text("Aucune application masquée.")
}

private val closeButtonContent: @Composable RowScope.() -> Unit = { Text("Fermer") }

private val showButtonContent: @Composable RowScope.() -> Unit = { Text("Réafficher") }

/** The apps hidden from the list ([hidden]: package and name), each shown again by "Réafficher". */
@Composable
internal fun HiddenApplicationsDialog(hidden: List<Pair<String, String>>, onShow: (String) -> Unit, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = hiddenApplicationsTitle,
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item(content = showHintItem)
                // The empty-state row is added only for an empty list, while the hint row above
                // always stays.
                if (hidden.isEmpty()) item(content = noHiddenApplicationsItem)
                // Each Pair is destructured as package first, then name. The name is what the user
                // sees, and the package feeds the button id and the onShow callback.
                items(hidden) { (pkg, name) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(name, Modifier.weight(1f))
                        // Putting the package in the id gives each row's button a distinct id,
                        // such as hidden.show plus the package.
                        AgentTextButton("hidden.show.$pkg", "Réafficher $name", { onShow(pkg) }, content = showButtonContent)
                    }
                }
            }
        },
        confirmButton = { AgentTextButton("hidden.close", "Fermer", onClose, content = closeButtonContent) },
    )
}
