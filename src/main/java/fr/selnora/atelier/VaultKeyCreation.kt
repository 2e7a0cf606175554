/*
 * Provides the signing-key settings card and the step that creates a key. SigningSettings keeps
 * the status line, alias, passwords, error text and busy flag in remembered state. Its local work
 * helper sets busy, clears the error and runs a suspend block in the composition's scope. Creating
 * a key goes through a confirmation dialog to VaultKeyCreation, which generates the key on the IO
 * dispatcher and rewrites the status. Importing opens a document picker and hands the file to
 * importKeySteps.
 */
package fr.selnora.atelier

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val Labels = MainActivityLabels

class VaultKeyCreation(
    private val relay: Relay,
    private val keyStatus: MutableState<String>,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { relay.vault.generate() }
        // Shows the first 16 characters of the certificate string followed by an ellipsis; take
        // returns the whole string if it is shorter.
        keyStatus.value = "Clé créée · ${relay.vault.certificate().take(16)}…"
    }
}

/**
 * The "signing" settings: the key in use, a new key for this phone, or the import of an existing
 * keystore (BKS, PKCS12 or JKS) with its alias and passwords.
 */
@Composable
fun SigningSettings(activity: MainActivity) {
    val relay = activity.relay
    val scope = rememberCoroutineScope()
    // Read once, when the card enters composition; after that the text changes only when the
    // create or import steps write to keyStatus.
    val keyStatus = remember { mutableStateOf(relay.vault.certificate().let { if (it.isEmpty()) "Aucune clé de signature" else "Clé en place · ${it.take(16)}…" }) }
    val alias = remember { mutableStateOf("") }
    val storePw = remember { mutableStateOf("") }
    val keyPw = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // Any exception's message becomes the card's error, with a generic text when the message is
    // null. The finally block clears busy on both success and failure, which re-enables the create
    // and import buttons.
    fun work(block: suspend () -> Unit) {
        busy.value = true; error.value = ""
        scope.launch {
            try { block() } catch (e: Exception) { error.value = e.message ?: "Clé indisponible" } finally { busy.value = false }
        }
    }
    // A cancelled picker gives a null uri and does nothing. The state holders themselves, not
    // their current values, are passed on to importKeySteps.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) work { importKeySteps(relay, activity, uri, alias, storePw, keyPw, keyStatus) }
    }
    Card {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Clé de signature", style = MaterialTheme.typography.titleLarge)
            Text(keyStatus.value, style = MaterialTheme.typography.bodyMedium)
            AgentOutlinedButton("settings.signing.create", "Créer une clé pour ce téléphone", { confirm = true }, enabled = !busy.value, content = createKeyForPhoneLabel)
            Text("Importer la clé Landadex (BKS, PKCS12 ou JKS)", style = MaterialTheme.typography.titleSmall)
            // The alias is trimmed on every keystroke so it never keeps surrounding spaces, while
            // the passwords are stored exactly as typed.
            AgentOutlinedTextField("settings.signing.alias", "Alias de la clé", value = alias.value, onValueChange = { alias.value = it.trim() }, modifier = Modifier.fillMaxWidth(), label = Labels.keyAliasLabel, singleLine = true)
            AgentOutlinedTextField("settings.signing.store_password", "Mot de passe du fichier (souvent vide)", true, storePw.value, { storePw.value = it }, Modifier.fillMaxWidth(), label = Labels.storePasswordLabel, singleLine = true, visualTransformation = PasswordVisualTransformation())
            AgentOutlinedTextField("settings.signing.key_password", "Mot de passe de la clé", true, keyPw.value, { keyPw.value = it }, Modifier.fillMaxWidth(), label = Labels.keyPasswordLabel, singleLine = true, visualTransformation = PasswordVisualTransformation())
            // Import stays disabled until an alias is entered, so the picker can only open with an
            // alias already set.
            AgentButton("settings.signing.import", "Importer la clé Landadex", { pick.launch(arrayOf("*/*")) }, enabled = !busy.value && alias.value.isNotEmpty(), content = Labels.importLandadexKeyLabel)
            if (error.value.isNotEmpty()) AgentFeedback("Clé", error.value)
        }
    }
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = newSigningKeyLabel,
        text = keyStaysOnPhoneText,
        confirmButton = { AgentButton("settings.signing.create.confirm", "Créer la clé", { confirm = false; work { VaultKeyCreation(relay, keyStatus).run() } }, content = createKeyLabel) },
        dismissButton = { AgentTextButton("settings.signing.create.cancel", "Annuler", { confirm = false }, content = cancelLabel) },
    )
}
