package fr.selnora.atelier

import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// setConfigBusy sets Configuration busy.
private fun setConfigBusy(value: MutableState<Boolean>, v: Boolean) { value.value = v }

// setConfigError sets Configuration error.
private fun setConfigError(value: MutableState<String>, v: String) { value.value = v }

// getConfigCode gets Configuration code.
private fun getConfigCode(value: MutableState<String>): String = value.value

// getConfigPreview gets Configuration preview.
private fun getConfigPreview(value: MutableState<JSONObject?>): JSONObject? = value.value

// configurationImport inspects the code first; once a preview exists, it applies the configuration.
suspend fun configurationImport(relay: Relay, imported: () -> Unit, busy: MutableState<Boolean>, error: MutableState<String>, code: MutableState<String>, preview: MutableState<JSONObject?>, choices: MutableState<JSONObject>) {
    setConfigBusy(busy, true)
    setConfigError(error, "")
    try {
        // Failing this check throws, and the catch below shows the French prompt as the error.
        require(ConfigurationCodes.isCode(getConfigCode(code))) { "Saisissez le code ou le lien de configuration reçu." }
        // Two passes on the same entry point: with no preview the code is only inspected; a later
        // call with a preview applies it.
        if (getConfigPreview(preview) == null) {
            inspectConfiguration(relay, code, choices, preview)
        } else {
            withContext(Dispatchers.IO) { claimChoices(relay, code, choices) }
            // Store the preview's review as the preflight of the configuration receipt.
            val receipt = JSONObject(relay.vault.get("configuration_receipt", "{}")).put("preflight", getConfigPreview(preview)?.optJSONObject("review"))
            // The receipt is written only after the choices applied without throwing. A missing
            // review leaves the preflight key absent.
            relay.vault.set("configuration_receipt", receipt.toString())
            imported()
        }
    } catch (e: Exception) {
        setConfigError(error, e.message ?: "Import impossible")
    } finally {
        // Runs on success and failure alike, so busy is never left true.
        setConfigBusy(busy, false)
    }
}

/**
 * Asks the server what the configuration [code] would set up on this phone (its Android version
 * and architectures) with the adaptations in [choices]; its answer becomes [preview].
 */
suspend fun inspectConfiguration(relay: Relay, code: MutableState<String>, choices: MutableState<JSONObject>, preview: MutableState<JSONObject?>) {
    val body = ConfigurationCodes.previewRequest(code.value, Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS.toList(), choices.value)
    preview.value = withContext(Dispatchers.IO) { JSONObject(relay.request("/api/configuration/preview", "POST", body, auth = false)) }
}
