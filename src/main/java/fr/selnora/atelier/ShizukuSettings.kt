/*
 * Renders two settings cards for installing through Shizuku and for checking one installed
 * package. Switch, package text, result text and busy flag live in remembered Compose state, while
 * persisted settings, status and inspection results come from ShizukuSupport. The status line is
 * re-read whenever a local two-second counter or ShizukuSupport.revision changes. The check button
 * starts a coroutine in this composable's scope, and the busy flag keeps it disabled until that
 * coroutine finishes.
 */
package fr.selnora.atelier

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ShizukuSettings() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once on first composition and then held locally, so a change made elsewhere after that
    // is not reflected here.
    var enabled by remember { mutableStateOf(ShizukuSupport.enabled(context)) }
    // Collected as Compose state so that each new revision published by ShizukuSupport recomposes
    // whatever reads it.
    val revision = ShizukuSupport.revision.collectAsState()
    val tick = remember { mutableIntStateOf(0) }
    var pkg by remember { mutableStateOf("fr.selnora.atelierpatch.engine") }
    var details by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Periodic tick so the status line is re-read every two seconds
    LaunchedEffect(Unit) {
        // init runs once when this composable enters composition, before the first tick; the loop
        // only stops when the effect is cancelled as the composable leaves.
        ShizukuSupport.init(context)
        while (true) {
            delay(2000)
            tick.intValue++
        }
    }
    Card {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Installation avec Shizuku", style = MaterialTheme.typography.titleLarge)
            Text("Facultatif. Atelier reste utilisable avec l’installateur Android habituel. Vos clés restent sur le téléphone.")
            Row(Modifier.fillMaxWidth()) {
                Text("Utiliser Shizuku à l’installation", Modifier.weight(1f))
                // Local state is updated before persisting, so the auto-install switch and
                // authorize button enable or disable on the same recomposition.
                AgentSwitch("settings.shizuku.enabled", "Utiliser Shizuku à l’installation", enabled, {
                    enabled = it
                    ShizukuSupport.enable(context, it)
                })
            }
            Row(Modifier.fillMaxWidth()) {
                Text("Installer automatiquement les mises à jour", Modifier.weight(1f))
                // The checked value is fetched from ShizukuSupport on each recomposition rather
                // than kept in local state, so a toggle shows once this card's content recomposes,
                // such as on the next tick.
                AgentSwitch("settings.shizuku.auto_install", "Installer automatiquement les mises à jour", ShizukuSupport.autoEnabled(context), { ShizukuSupport.setAutoEnabled(context, it) }, enabled = enabled)
            }
            Text(
                "Installe les mises à jour patchées et signées en arrière-plan, pendant vos créneaux. Une nouvelle application ou une confirmation exigée par Android reste dans À installer.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Both conditions exist to read tick and revision here, which subscribes this line to
            // both and makes status(context) be evaluated again on each change.
            if (tick.intValue >= 0 && revision.value >= 0) Text(ShizukuSupport.status(context), style = MaterialTheme.typography.bodyMedium)
            AgentOutlinedButton("settings.shizuku.manager", "Ouvrir Shizuku", { ShizukuSupport.openManager(context) }) {
                Text("Ouvrir Shizuku")
            }
            // Any exception from the permission request is caught and its message shown in a long
            // toast instead of escaping the click handler.
            AgentButton("settings.shizuku.authorize", "Autoriser Atelier dans Shizuku", { runCatching { ShizukuSupport.requestPermission(context) }.onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() } }, enabled = enabled) {
                Text("Autoriser Atelier dans Shizuku")
            }
            Text("1. Démarrez le service dans Shizuku (débogage sans fil ou ADB). 2. Autorisez Atelier. 3. Touchez Installer sur un APK prêt. Aucune application n’est désinstallée automatiquement.", style = MaterialTheme.typography.bodySmall)
            Text("Après un redémarrage, vérifiez le service. Shizuku 13.6 peut proposer un démarrage sur Wi-Fi de confiance ; cela dépend de sa configuration. Atelier n’active aucun port ADB permanent.", style = MaterialTheme.typography.bodySmall)
            Text("Installations prises en charge : applications patchées déjà signées, Atelier et moteur. La version, l’empreinte, le certificat et les protections Android restent contrôlés. Une signature différente nécessite votre choix de réinstallation ou de clone.", style = MaterialTheme.typography.bodySmall)
            // Nothing is shown while there is no stored last result.
            ShizukuSupport.lastResult(context)?.let {
                Text(
                    it.optString("message") + " · " + it.optString("package"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    Card {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Vérification ciblée", style = MaterialTheme.typography.titleMedium)
            Text("Version, certificat et nombre de splits d’une application installée ; aucun contenu privé ni inventaire global envoyé au serveur.", style = MaterialTheme.typography.bodySmall)
            // Each edit is cut to at most 220 characters, so longer pasted text is truncated.
            AgentOutlinedTextField("settings.shizuku.package", "Package à vérifier", value = pkg, onValueChange = { pkg = it.take(220) }, modifier = Modifier.fillMaxWidth(), label = { Text("Package à vérifier") }, singleLine = true)
            AgentOutlinedButton("settings.shizuku.inspect", "Vérifier l’application via Shizuku", {
                // Set synchronously before launching, so the button is disabled at once and a
                // quick second tap cannot start a parallel check.
                busy = true
                details = "Vérification…"
                scope.launch {
                    try {
                        val o = ShizukuSupport.inspect(context, pkg)
                        // For an installed package, version "2.1", code 210 and 3 splits give "2.1
                        // · build 210 · 3 split(s)", followed by the certificate array as text on
                        // a second line.
                        details = if (o.optBoolean("installed")) "${o.optString("version")} · build ${o.optLong("version_code")} · ${o.optInt("split_count")} split(s)\nCertificat : ${o.optJSONArray("certificate_sha256")?.toString() ?: ""}" else "Application absente"
                    } catch (e: Exception) {
                        // A null exception message falls back to the generic unavailable text.
                        details = e.message ?: "Vérification indisponible"
                    } finally {
                        // Runs on success and on failure alike, so the button becomes usable
                        // again, provided ShizukuSupport.ready still holds.
                        busy = false
                    }
                }
            }, enabled = ShizukuSupport.ready(context) && !busy) {
                Text("Vérifier l’application via Shizuku")
            }
            // Blank until the first check starts, so no empty line is shown before then.
            if (details.isNotBlank()) Text(details, style = MaterialTheme.typography.bodySmall)
        }
    }
}
