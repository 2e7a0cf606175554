package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has a null description because the text beside it already names the action, and
 * maxLines = 1 keeps the label from wrapping inside the button.
 */
private val installButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.SystemUpdate,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("Installer", maxLines = 1)
}

private val autoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Autorenew,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("Auto", maxLines = 1)
}

/**
 * Unlike autoButtonContent, the icon gets an explicit onSurfaceVariant tint instead of inheriting
 * the surrounding content colour.
 */
private val outlinedAutoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Autorenew,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("Auto", maxLines = 1)
}
