/*
 * Shows one incident report as a padded column: a title with the report's package name, a one-line
 * French status, and a button that stores the report in the shared incident state for diagnosis.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun ColumnScope.IncidentReportContent(
    report: JSONObject,
    activity: MainActivity,
    incident: MutableState<JSONObject?>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            "Rapport · " + report.optString("package"),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            when {
                Incidents.expectedInstallation(report) -> "Installation Android différée · historique conservé"
                report.optBoolean("resolved") -> "Corrigé · diagnostic conservé"
                report.optBoolean("submitted") -> "Reçu sur le VPS"
                report.optBoolean("queued") -> "Envoi en attente"
                else -> "Échec à examiner"
            }
        )
        // Opens the report of this incident for diagnosis.
        val openReport = remember(activity, report) { { incident.value = report } }
        // The agent id is built from local_id, so local_id 7 gives report.7.open.
        AgentTextButton(
            "report." + report.optString("local_id") + ".open",
            "Voir le rapport et diagnostiquer",
            openReport,
        ) {
            Icon(Icons.Outlined.Info, contentDescription = null)
        }
    }
}
