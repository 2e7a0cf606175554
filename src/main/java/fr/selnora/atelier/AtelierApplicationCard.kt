/*
 * Renders a settings card that compares the installed controller build with the published build in
 * the cached update JSON, and offers one primary action based on the result. The card keeps local
 * Compose state for the cached JSON, a busy flag, a status message, the expanded options section
 * and the alert switch. The primary button either downloads and installs or refreshes, and it
 * launches that work in a coroutine scope tied to the composition, passing along the state
 * holders. The options section writes the alert preference straight to shared preferences and
 * passes the details link to the caller's onOpen.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * onOpen is called only from the details button inside the expanded options section, and the card
 * never navigates by itself.
 */
@Composable
fun AtelierApplicationCard(onOpen: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The cached JSON is read once, on first composition. After that it changes only through this
    // holder, which is passed to refreshUpdate.
    val info = remember { mutableStateOf(ClientUpdates.cached(context)) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Only the expanded flag uses rememberSaveable, so it survives configuration changes, while
    // busy, message and the other holders return to their initial values.
    val expanded = rememberSaveable { mutableStateOf(false) }
    // Seeds the switch from ClientUpdates.pushEnabled on first composition. After that, the switch
    // alone writes this value.
    val notifications = remember { mutableStateOf(ClientUpdates.pushEnabled(context)) }

    // This value is not remembered, so the installed build is looked up again on every
    // recomposition.
    val version = ClientUpdates.installed(context, "controller")
    // optJSONObject yields null when "components" or "controller" is missing, so any gap in the
    // cached data leaves cached null and the card shows the refresh state. optLong returns 0 for a
    // missing version_code. For example, published 42 against installed 41 makes available true,
    // while 41 against 41 leaves it false.
    val cached = info.value?.optJSONObject("components")?.optJSONObject("controller")
    // A newer controller build is published than the one installed.
    val available = cached != null && cached.optLong("version_code") > ClientUpdates.code(version)
    val primaryDescription = if (available) "Télécharger et installer Atelier Patch" else "Actualiser Atelier Patch"

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AtelierGlyph()
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text("Atelier Patch", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Application et mises à jour",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The container switches to primaryContainer only when an update is available, so the
            // two states differ in colour as well as in label.
            Surface(
                shape = MaterialTheme.shapes.large,
                color = if (available) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.secondaryContainer,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            if (available) "Mise à jour disponible" else "Version suivie",
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(
                            "Installée : ${version?.versionName ?: "inconnue"}",
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A missing cached entry and a blank or absent version_name, which
                        // optString returns as an empty string, both show "à vérifier".
                        Text(
                            "Publiée : ${if (cached != null) cached.optString("version_name").ifBlank { "à vérifier" } else "à vérifier"}",
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The button is disabled while busy is true, so a second download or refresh
                    // cannot start on top of a running one. The launched call receives the busy
                    // and message holders.
                    AgentFilledTonalButton(
                        id = "atelier.updates.primary",
                        label = primaryDescription,
                        enabled = !busy.value,
                        onClick = {
                            if (available) {
                                // busy is set before launch, so the next recomposition already
                                // shows the spinner and disables the button, even before the
                                // coroutine first runs.
                                busy.value = true
                                message.value = "Téléchargement de la mise à jour…"
                                scope.launch { controllerInstallJob(context, message, busy) }
                            } else {
                                busy.value = true
                                // Clearing the message hides any earlier status text, because the
                                // message line is drawn only when it is non-blank.
                                message.value = ""
                                scope.launch { controllerCheckJob(context, info, message, busy) }
                            }
                        },
                        modifier = Modifier.size(64.dp),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // The spinner replaces the icon inside the same fixed 64 dp button, so the
                        // layout does not shift while busy.
                        if (busy.value) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        } else {
                            Icon(
                                if (available) Icons.Outlined.Download else Icons.Outlined.Refresh,
                                contentDescription = if (available) "Télécharger et installer" else "Actualiser",
                                modifier = Modifier.size(28.dp),
                            )
                        }
                    }
                }
            }
            if (message.value.isNotBlank()) {
                Text(message.value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The toggle's contentDescription follows the expanded flag, so assistive technology
            // announces the action a tap will perform. The arrow icon below has a null description
            // so it does not repeat that.
            AgentTextButton(
                id = "atelier.updates.options",
                label = if (expanded.value) "Masquer les options Atelier Patch" else "Afficher les options Atelier Patch",
                onClick = { expanded.value = !expanded.value },
            ) {
                Text("Canal et alertes de mise à jour")
                Spacer(Modifier.width(4.dp))
                Icon(
                    if (expanded.value) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                    contentDescription = null,
                )
            }
            // The options section is part of the composition only while expanded, so when
            // collapsed the switch and the details button are absent, not just hidden.
            if (expanded.value) {
                HorizontalDivider()
                Text("Canal de publication : pilote", style = MaterialTheme.typography.titleSmall)
                Text(
                    "L’installation d’Atelier Patch reste soumise à votre confirmation.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Alertes de mise à jour", style = MaterialTheme.typography.titleSmall)
                        Text(if (notifications.value) "Activées" else "Désactivées", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The local state changes first, so the switch moves at once. apply then
                    // writes the "notifications" key of the "client-updates" preferences
                    // asynchronously, which is the only persistence this card does itself.
                    AgentSwitch(
                        id = "atelier.updates.alerts",
                        label = "Alertes de mise à jour Atelier Patch",
                        checked = notifications.value,
                        onCheckedChange = { checked ->
                            notifications.value = checked
                            context.getSharedPreferences("client-updates", Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("notifications", checked)
                                .apply()
                        },
                    )
                }
                AgentTextButton(
                    id = "atelier.updates.details",
                    label = "Ouvrir les détails des mises à jour",
                    onClick = onOpen,
                ) {
                    Text("Ouvrir les détails des mises à jour")
                }
            }
        }
    }
}

/**
 * Draws the app badge: a 40 dp rounded square with a three-stop gradient and a white extension
 * icon. Accessibility sees it as a single described element.
 */
@Composable
private fun AtelierGlyph() {
    // clip comes before background so the gradient is painted inside the rounded shape. In the
    // reverse order the corners would stay square.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF3F3CBB), Color(0xFF6D28D9), Color(0xFF9D2BC9))))
            .semantics { contentDescription = "Icône Atelier Patch" },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description because the enclosing Box already carries one, which
        // prevents a duplicate announcement.
        Icon(
            Icons.Filled.Extension,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(24.dp),
        )
    }
}
