/*
 * Renders one application's detail page as a column of titled sections. Actions, configuration,
 * version and publisher-reference sections always appear; automation needs a profile, preparation
 * needs a job, and announced versions need at least one entry left after filtering. The caller's
 * mutable states are handed to the section builders so that their clicks can write status, errors,
 * drafts, selection and dialog targets. Whether a proposal shows is decided by
 * ProposalWindow.allowed, using the relay vault and proposalClock, for both the current job and
 * announced versions.
 */
package fr.selnora.atelier

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.ApplicationSummaryContent(
    activity: MainActivity,
    pkg: String,
    name: String,
    profile: JSONObject?,
    savedProfile: JSONObject?,
    settings: JSONObject,
    displayPrefs: JSONObject,
    relay: Relay,
    job: JSONObject?,
    upcomingByPackage: Map<String, List<JSONObject>>,
    publisherPackages: Set<String>,
    drafts: MutableState<JSONObject>,
    selectedApps: MutableState<List<String>>,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    profileError: MutableState<String>,
    taskDetails: MutableState<String?>,
    originalChoices: MutableState<Pair<String, List<String>>?>,
    publisherConfirm: MutableState<Pair<String, List<String>>?>,
    publisherFor: MutableState<String>,
    importPublisher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    proposalClock: MutableLongState,
    proposalWindowStart: MutableState<String>,
    proposalWindowEnd: MutableState<String>,
    blocked: String?
) {
    // A missing pin yields "" and a JSON null yields "null", so both fall back to the automatic
    // label; with {"version_pin":"1.2.3"} the text is "1.2.3", and with no profile it is also the
    // fallback.
    val readiness = profile?.optString("version_pin").takeUnless { it == "null" || it.isNullOrBlank() } ?: "Automatique · dernière compatible"
    ApplicationDetailSection("Actions", Icons.Outlined.Info) {
        HideAppButtonSection(displayPrefs, activity, relay, pkg, selectedApps)(this)
    }
    ApplicationDetailSection("Configuration", Icons.Outlined.Tune) {
        PreparationStatusSection(profile, settings, pkg, savedProfile, drafts)(this)
    }
    ApplicationDetailSection("Version et compatibilité", Icons.Outlined.Info) {
        VersionDetailContent(readiness, pkg, blocked, profile).invoke(this)
    }
    ApplicationDetailSection("Original et signature éditeur", Icons.Outlined.VerifiedUser) {
        PublisherReferenceSection(publisherPackages.contains(pkg), pkg, scope, activity, importPublisher, publisherFor, publisherConfirm, busy, status, profileError).invoke(this)
    }
    // Automation controls need a stored profile, so this section is left out entirely when none
    // exists.
    if (profile != null) {
        ApplicationDetailSection("Automatisation et patchs", Icons.Outlined.Autorenew) {
            ApplicationDetailSection(profile, name, scope, relay, pkg, activity, drafts, selectedApps, status, originalChoices, busy, profileError)(this)
        }
    }
    if (job != null) ApplicationDetailSection("Préparation", Icons.Outlined.History) {
        TaskProgress(job)
        // The job must carry an "id" key, because getString throws when it is absent.
        AgentTextButton("mainactivity.textbutton.020", "Voir la progression · $name", { MainActivity.setTaskDetails(taskDetails, job.getString("id")) }) {
            Icon(Icons.Outlined.History, contentDescription = null)
        }
        if (job.optString("status") == "proposed") {
            // Reading proposalClock here subscribes this composition to it, so the button and the
            // window notice swap when the clock value changes.
            if (ProposalWindow.allowed(relay.vault, proposalClock.longValue, ProposalWindow.calendarPackage(job))) {
                AgentTextButton("mainactivity.textbutton.021", "Ajouter cette mise à jour au lot · $name", SelectAppAction(pkg, relay, selectedApps, status)) {
                    Icon(Icons.Outlined.Add, contentDescription = null)
                }
            } else Text("Proposition selon votre plage horaire : ${ProposalWindow.label(proposalWindowStart.value, proposalWindowEnd.value)} · heure locale.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Only proposed entries are checked against the time window, and other statuses always pass.
    // take(3) runs after filtering, so hidden proposals use no slot: with [proposed outside,
    // released, proposed inside, a, b] the result is released, proposed inside, a.
    val upcoming = upcomingByPackage[pkg].orEmpty().filter {
        it.optString("status") != "proposed" || ProposalWindow.allowed(relay.vault, proposalClock.longValue, ProposalWindow.calendarPackage(it))
    }.take(3)
    if (upcoming.isNotEmpty()) ApplicationDetailSection("Versions annoncées", Icons.Outlined.SystemUpdate) {
        // Each line joins the version text with the label that upcomingLabel gives for the entry's
        // status.
        upcoming.forEach { item -> Text(item.optString("version") + " · " + upcomingLabel(item.optString("status")), style = MaterialTheme.typography.bodyMedium) }
    }
}
