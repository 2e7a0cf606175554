/*
 * Shows the requested version for an app, followed by lines that appear only when they apply. An
 * ARMv7 note appears for one keyboard package on devices whose ABI list includes armeabi-v7a. A
 * compatibility block in the error color appears when blocked is set. The patch update status for
 * the profile is shown last.
 */
package fr.selnora.atelier

import android.os.Build
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

internal class VersionDetailContent (
    private val versionLabel: String,
    private val pkg: String,
    private val blocked: String?,
    private val profile: JSONObject?,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        Text("Version souhaitée",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium)
        Text(versionLabel,
            color = Color.Unspecified,
            style = MaterialTheme.typography.bodyLarge)
        // Extra note only for packages and ABIs where the ARMv7 caveat applies
        if (gboardArmV7NoteApplies(pkg, Build.SUPPORTED_ABIS)) {
            Text("ARMv7 · version 18.0.3 signalée fonctionnelle. Une recette alternative doit être validée avant automatisation.",
                color = Color.Unspecified,
                style = MaterialTheme.typography.bodySmall)
        }
        // Any non-null blocked text is printed below the heading, and null hides the whole block.
        if (blocked != null) {
            Text("Compatibilité à résoudre\n" + blocked,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
        // The profile is passed through unchanged, including when it is null.
        PatchUpdateStatus(pkg, profile)
    }
}

/**
 * Both conditions must hold. The ABI check looks anywhere in the list, so a device listing
 * arm64-v8a, armeabi-v7a matches even though its primary ABI is 64-bit.
 */
fun gboardArmV7NoteApplies(pkg: String, supportedAbis: Array<String>): Boolean =
    pkg == "com.google.android.inputmethod.latin" && "armeabi-v7a" in supportedAbis
