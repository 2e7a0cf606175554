/*
 * Shows the user's saved application bundles in a card and handles creating, updating, applying
 * and deleting them. UserBundles reads the current selection and the per-application drafts from
 * the vault once. It builds a recipe lookup and hands plain data and callbacks to
 * UserBundlesSection, which only draws the list and reports clicks. Create and update both go
 * through save, which upserts into the vault and reloads the list. Apply writes the bundle's
 * profiles into the drafts and its packages into the selection. The naming and deleting states
 * decide which of the two dialogs is open.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Short alias so the dialog titles, texts and button contents below read as Labels entries.
 */
private val Labels = MainActivityLabels

/**
 * Draws the bundle list and keeps only one piece of state, which bundle is expanded; every change
 * to bundles is reported through the callbacks. canSaveSelection gates both the create button and
 * each bundle's update button, since both store the current selection.
 */
@Composable
fun UserBundlesSection(
    bundles: List<JSONObject>,
    selectedApps: List<String>,
    canSaveSelection: Boolean,
    catalog: JSONObject?,
    relay: Relay,
    onCreate: () -> Unit,
    onApply: (JSONObject) -> Unit,
    onUpdate: (JSONObject) -> Unit,
    onDelete: (JSONObject) -> Unit,
) {
    // Id of the bundle whose details are shown; empty when none is expanded.
    var expandedBundle by remember { mutableStateOf("") }

    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Mes bundles", style = MaterialTheme.typography.titleLarge)
            Text(
                "Enregistrez une sélection d’applications et ses choix de version et de patchs. Appliquer un bundle prépare un lot ; cela ne lance pas le patchage.",
                style = MaterialTheme.typography.bodySmall,
            )

            AgentButton(
                "userbundles.button.001",
                label = "Configurez les patchs de chaque application sélectionnée avant de l’enregistrer.",
                onClick = onCreate,
                modifier = Modifier.fillMaxWidth(),
                enabled = canSaveSelection,
            ) {
                // The count suffix appears only with a selection, e.g. three selected apps give "·
                // 3" after the label, and an empty selection shows the bare label.
                Text("Créer un bundle depuis la sélection" + if (selectedApps.isEmpty()) "" else " · ${selectedApps.size}")
            }

            // This hint shows only when apps are selected but the caller reports that saving is
            // blocked, which is the case where at least one selected app has no recipe.
            if (selectedApps.isNotEmpty() && !canSaveSelection) {
                Text("Configurez les patchs de chaque application sélectionnée avant de l’enregistrer.", style = MaterialTheme.typography.bodySmall)
            }

            if (bundles.isEmpty()) {
                Text("Aucun bundle enregistré.", style = MaterialTheme.typography.bodySmall)
            }

            // Each bundle names its own buttons, so the agent tells them apart.
            bundles.forEach { bundle -> AgentScope("bundle.${bundle.optString("id")}") {
                val id = bundle.optString("id")
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(bundle.optString("name"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        val apps = bundle.optJSONArray("apps")
                        Text(
                            "${apps?.length() ?: 0} applications · ${date(bundle.optLong("updated_at"))}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Tapping the same bundle again clears expandedBundle and collapses it, while
                    // tapping another bundle replaces the id, so at most one bundle shows details
                    // at a time.
                    AgentTextButton("userbundles.textbutton.002", "Appliquer", onClick = {
                        expandedBundle = if (expandedBundle == id) "" else id
                    }) { Text(if (expandedBundle == id) "Masquer" else "Changements") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    AgentTextButton("userbundles.textbutton.003", "Appliquer", onClick = { onApply(bundle) }) { Text("Appliquer") }
                    // Updating replaces the bundle's contents with the current selection, so it
                    // needs the same recipe condition as creating.
                    AgentTextButton("userbundles.textbutton.004", "Mettre à jour", onClick = { onUpdate(bundle) }, enabled = canSaveSelection) { Text("Mettre à jour") }
                    AgentTextButton("userbundles.textbutton.005", "Supprimer", onClick = { onDelete(bundle) }) { Text("Supprimer") }
                }

                if (expandedBundle == id) {
                    // A bundle without an apps array lists no applications instead of failing.
                    val apps = bundle.optJSONArray("apps")?.objects() ?: emptyList()
                    Text("Applications incluses", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                    apps.forEach { app ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            val pkg = app.optString("package")
                            AppIcon(pkg, relay)
                            Column(Modifier.weight(1f)) {
                                // The catalog name wins whenever the catalog has an entry for the
                                // package. The name stored in the bundle, then the package itself,
                                // are used only when that entry is absent.
                                val apkMeta = catalog?.optJSONObject("apps")?.optJSONObject(pkg)
                                Text(apkMeta?.optString("name") ?: app.optString("name", pkg), style = MaterialTheme.typography.titleSmall)
                                // A blank pin or the text "null", which optString yields for a
                                // JSON null, both mean no pinned version, and "dernière
                                // compatible" is shown instead.
                                val pin = app.optJSONObject("profile")?.optString("version_pin")?.takeIf { it.isNotBlank() && it != "null" } ?: "dernière compatible"
                                // The patch count is the length of the profile's selection array,
                                // and it is 0 when the profile or the array is missing.
                                val patchCount = app.optJSONObject("profile")?.optJSONArray("selection")?.length() ?: 0
                                Text("$pin · $patchCount patch(s)", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }

                    Text("Changements par application", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                    val history = bundle.optJSONArray("history")?.objects() ?: emptyList()
                    // Keeps at most the last 8 history entries and shows them newest first. For
                    // example, 10 entries display entries 10 down to 3.
                    val revisions = history.takeLast(8).asReversed()
                    if (revisions.isEmpty()) {
                        Text("Aucune révision enregistrée.", style = MaterialTheme.typography.bodySmall)
                    }
                    revisions.forEach { revision ->
                        Text("Révision du ${date(revision.optLong("at"))}", style = MaterialTheme.typography.titleSmall)
                        val applications = revision.optJSONArray("applications")?.objects() ?: emptyList()
                        if (applications.isEmpty()) Text("Aucun changement de recette.", style = MaterialTheme.typography.bodySmall)
                        applications.forEach { diff ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                val pkg = diff.optString("package")
                                AppIcon(pkg, relay)
                                Column(Modifier.weight(1f)) {
                                    val name = catalog?.optJSONObject("apps")?.optJSONObject(pkg)?.optString("name") ?: diff.optString("name", pkg)
                                    Text(name, style = MaterialTheme.typography.titleSmall)
                                    // Each change is one string, and the strings are joined on one
                                    // line with " · ". A missing changes array shows an empty
                                    // line.
                                    val items = diff.optJSONArray("changes")?.strings()?.joinToString(" · ") ?: ""
                                    Text(items, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            } }
        }
    }
}

/**
 * The user's bundles of the selection made on the Applications screen (kept in the vault with its
 * drafts): a new bundle asks for its name; applying one selects its applications with their
 * recipes as drafts, to be added to a batch there.
 */
@Composable
internal fun UserBundles(activity: MainActivity, notice: MutableState<String>, error: MutableState<String>) {
    val vault = activity.relay.vault
    val catalog = activity.catalog.value
    // Read once per composition lifetime. Unreadable JSON in the vault falls back to an empty
    // selection, which disables saving.
    val selection = remember { runCatching { JSONArray(vault.get("selected_applications", "[]")).strings() }.getOrDefault(emptyList()) }
    // A mutable object shared by recipe and onApply: applying a bundle writes into it before it is
    // saved back to the vault.
    val drafts = remember { runCatching { JSONObject(vault.get("application_drafts", "{}")) }.getOrDefault(JSONObject()) }
    // Held in state and reloaded from the vault after every upsert or delete, so the list redraws
    // with the stored result.
    val bundles = remember { mutableStateOf(UserApplicationBundles.load(vault)) }
    // null means the name dialog is closed. Any string, starting with "" on create, is the text
    // being typed.
    var naming by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    // A draft for the package takes precedence over a saved profile. A null result means the app
    // has no recipe.
    val recipe = { pkg: String -> drafts.optJSONObject(pkg) ?: activity.profiles.value.firstOrNull { it.optString("package") == pkg } }
    // A null id creates a new bundle and an existing id overwrites that bundle. The error is
    // cleared first so a stale message does not stay after a retry.
    fun save(id: String?, name: String) = runCatching {
        error.value = ""
        UserApplicationBundles.upsert(vault, id, name, selection, selection.associateWith { sourcesScreenAppName(catalog.optJSONObject("apps"), it) }, recipe)
    }.onSuccess {
        // Reloading, closing the dialog and setting the notice happen only when the upsert
        // returned without throwing.
        bundles.value = UserApplicationBundles.load(vault)
        naming = null
        notice.value = "Bundle « ${it.optString("name")} » enregistré."
    }.onFailure { error.value = it.message.orEmpty() }
    // Saving needs a non-empty selection where every package has a recipe: with ["a","b"] and a
    // draft only for "a", the flag is false. On apply, each bundle profile overwrites the draft of
    // its package while other drafts stay. The selection is replaced by the bundle's packages, and
    // getString throws if an app lacks a package.
    UserBundlesSection(
        bundles.value, selection, selection.isNotEmpty() && selection.all { recipe(it) != null }, catalog, activity.relay,
        onCreate = { naming = "" },
        onApply = { bundle ->
            val chosen = bundle.optJSONArray("apps")?.objects().orEmpty()
            chosen.forEach { app -> app.optJSONObject("profile")?.let { drafts.put(app.getString("package"), it) } }
            vault.set("application_drafts", drafts.toString())
            vault.set("selected_applications", JSONArray(chosen.map { it.getString("package") }).toString())
            activity.status.value = "Bundle « ${bundle.optString("name")} » appliqué · confirmez l’ajout au lot."
            activity.navigate("applications")
        },
        onUpdate = { save(it.optString("id"), it.optString("name")) },
        onDelete = { deleting = it },
    )
    // The delete dialog is open while deleting holds a bundle, and dismissing or cancelling only
    // clears it.
    deleting?.let { bundle ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = Labels.deleteBundleTitle,
            text = Labels.deleteBundleText,
            confirmButton = {
                AgentTextButton("userbundles.delete", "Supprimer le bundle", {
                    // The bundle is removed by id, then the list is reloaded before the dialog
                    // closes, so the deleted entry disappears at once.
                    UserApplicationBundles.delete(vault, bundle.optString("id"))
                    bundles.value = UserApplicationBundles.load(vault)
                    deleting = null
                }, content = Labels.deleteBundleLabel)
            },
            dismissButton = { AgentTextButton("userbundles.keep", "Annuler", { deleting = null }, content = Labels.cancelBundleDeletionLabel) },
        )
    }
    // The name dialog shows while naming is non-null, and its field edits naming directly.
    naming?.let { name ->
        AlertDialog(
            onDismissRequest = { naming = null },
            title = Labels.createBundleTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AgentOutlinedTextField("userbundles.name", "Nom du bundle", value = name, onValueChange = { naming = it }, singleLine = true, label = Labels.bundleNameLabel)
                    // Errors from save appear under the field, so a failed create keeps the dialog
                    // open with the reason.
                    if (error.value.isNotEmpty()) AgentFeedback("Bundle", error.value)
                }
            },
            confirmButton = { AgentTextButton("userbundles.save", "Créer le bundle", { save(null, name) }, content = Labels.createBundleConfirmLabel) },
            dismissButton = { AgentTextButton("userbundles.cancel", "Annuler", { naming = null }, content = Labels.cancelBundleCreationLabel) },
        )
    }
}

private fun date(millis: Long): String {
    // optLong returns 0 for missing fields, so absent or non-positive timestamps read as unknown
    // instead of a moment near the epoch.
    if (millis <= 0L) return "date inconnue"
    // Formats day/month/year with 24-hour time in the device's default locale and time zone, using
    // a new formatter on every call.
    return SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(millis))
}
