/*
 * Composes a button label that reads Réinstaller when this job's name is in reinstallJobs and
 * Installer otherwise.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class AtelierReinstallLabel(
    private val reinstallJobs: Set<String>,
    private val record: JSONObject,
) {
    @Composable
    operator fun RowScope.invoke() {
        // getString throws if record has no job key.
        Text(
            if (record.getString("job") in reinstallJobs) "Réinstaller" else "Installer",
        )
    }
}
