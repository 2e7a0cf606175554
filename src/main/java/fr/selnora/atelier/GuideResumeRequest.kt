package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// getGuideResumeAutomatic gets Guide resume automatic.
private fun getGuideResumeAutomatic(value: MutableState<Boolean>): Boolean = value.value

// guideResumeRequest sends the /api/configuration/complete request for a
// pending guided setup. It carries the automatic preference, which only
// holds when the vault has a key.
suspend fun guideResumeRequest(relay: Relay, vault: Vault, resumeAutomatic: MutableState<Boolean>): String {
    // The preference is forced to false when the vault has no key, whatever the user chose.
    val automatic = getGuideResumeAutomatic(resumeAutomatic) && vault.hasKey()
    return relay.request("/api/configuration/complete", method = "POST", body = JSONObject().put("automatic", automatic))
}
