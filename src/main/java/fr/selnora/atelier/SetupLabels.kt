/*
 * Holds fixed French UI pieces as reusable composable lambdas: icons with an accessibility
 * description, and text labels. Lambdas with a RowScope receiver fit slots that lay content out in
 * a row, such as button content, while those without a receiver fit plain slots. Each is a
 * top-level value created once, so every caller shares the same lambda instance.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The string is the content description read by accessibility services, not text shown on screen.
 */
internal val closeIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Close, "Fermer") }

internal val codeReceivedLabel: @Composable () -> Unit = @Composable { Text("Code ou lien reçu") }

/**
 * The RowScope receiver only makes the lambda match row-based slots; the body places a single Text
 * and uses no row modifiers.
 */
internal val chooseAdaptationLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Choisir cette adaptation")
}

internal val manualConfigLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Configurer manuellement")
}

internal val importLinkOrCodeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Importer un lien ou un code")
}

internal val configurePermissionsLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Configurer les autorisations")
}

internal val shareConfigLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Partager ma configuration")
}

internal val sendLinkLabel: @Composable RowScope.() -> Unit = @Composable { Text("Envoyer le lien") }

internal val revokeCodeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Révoquer ce code")
}

/**
 * Reuses the close glyph, so only the content description tells screen readers that this action
 * defers rather than dismisses.
 */
internal val resumeLaterIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Outlined.Close, "Reprendre plus tard")
}

internal val enlargeCaptureLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Agrandir la capture")
}

internal val createKeyForPhoneLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Créer une clé pour ce téléphone")
}

internal val microGDependencyLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Dépendance Google : MicroG-RE")
}

internal val openSettingsLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Ouvrir les paramètres")
}

internal val previousLabel: @Composable RowScope.() -> Unit = @Composable { Text("Précédent") }

/**
 * The same close glyph again, with a description specific to dismissing the capture view.
 */
internal val closeCaptureIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Outlined.Close, "Fermer la capture")
}

internal val newSigningKeyLabel: @Composable () -> Unit = @Composable { Text("Nouvelle clé de signature") }

/**
 * No maxLines is set, so this long text wraps over as many lines as its slot allows.
 */
internal val keyStaysOnPhoneText: @Composable () -> Unit = @Composable {
    Text(
        "Cette clé restera sur ce téléphone. Elle ne pourra pas remplacer celle d’une application patchée avec une autre clé ; importez l’ancienne clé dans ce cas.",
    )
}

internal val createKeyLabel: @Composable RowScope.() -> Unit = @Composable { Text("Créer la clé") }

internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable { Text("Annuler") }
