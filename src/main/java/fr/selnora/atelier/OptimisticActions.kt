package fr.selnora.atelier

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun MutationFeedback(target: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val revision by OptimisticActions.revision.collectAsState()
    // Recomputed only when the revision or target changes, so a new revision is what makes a fresh
    // failure show up here.
    val failed = remember(revision, target) { OptimisticActions.failure(context, target) }
    // With no recorded failure for this target, nothing is drawn and no space is taken.
    if (failed == null) return
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.ErrorOutline, contentDescription = "Échec de synchronisation", tint = MaterialTheme.colorScheme.error)
        Column(Modifier.weight(1f)) {
            Text("Action non confirmée · état précédent rétabli", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
            Text(failed.optString("error"), style = MaterialTheme.typography.bodySmall)
        }
        // Retries the target stored in the failure record, and uses this composable's target only
        // when the record lacks one.
        AgentTextButton("sync.$target.retry", "Réessayer cette action", { OptimisticActions.retry(context, failed.optString("target", target)) }) {
            Text("Réessayer")
        }
    }
}
