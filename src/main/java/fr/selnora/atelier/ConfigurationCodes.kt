/*
 * Recognizes configuration codes and links, parks pending configuration or action requests in the
 * Vault, and redeems a code with the server. isCode accepts either a bare code or a /configure
 * link on the fixed host whose fragment holds the code. route stores such a link, or a restricted
 * /action, for later handling. claim sends the code with device details and a client token, opens
 * the session from the reply, applies returned preferences and resets setup-guide state.
 */
package fr.selnora.atelier

import android.content.Context
import android.net.Uri
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

object ConfigurationCodes {
    fun isCode(value: String): Boolean {
        val text = value.trim()
        // A link must be https on the fixed host with path /configure and no query; its fragment
        // is the code, so a fragment "AB12-CD34" becomes AB12CD34, eight characters, and is
        // accepted.
        val token = if (text.startsWith("https://")) {
            val url = Uri.parse(text)
            if (url.scheme != "https" || url.host != "service.example" || url.path != "/configure"
                || !url.query.isNullOrEmpty()
            ) return false
            url.fragment ?: ""
        } else text
        // Dashes and spaces are removed before matching, so only the letters and digits count
        // toward the 8 to 64 length.
        return Regex("[A-Z0-9]{8,64}", RegexOption.IGNORE_CASE).matches(token.replace("-", "").replace(" ", ""))
    }

    fun route(ctx: Context, uri: Uri?): Boolean {
        if (uri?.scheme != "https" || uri.host != "service.example") return false
        return when {
            // A /configure link with an empty fragment falls through to false.
            uri.path == "/configure" && !uri.fragment.isNullOrBlank() -> {
                Vault(ctx).set("configuration_pending", uri.toString())
                true
            }
            uri.path == "/action" -> {
                val type = uri.getQueryParameter("type")
                val pkg = uri.getQueryParameter("package") ?: ""
                // The package may be empty or made only of letters, digits, underscores and dots;
                // a slash or any other character rejects the link.
                if (type in listOf("activity", "refresh", "prepare") && (pkg.isEmpty() || pkg.matches(Regex("[A-Za-z0-9_.]+")))) {
                    Vault(ctx).set("action_pending", JSONObject().put("type", type).put("package", pkg).toString())
                    true
                } else false
            }
            else -> false
        }
    }

    /**
     * Choices are copied through their text, so later edits to the caller's object do not reach
     * the request.
     */
    fun previewRequest(code: String, sdk: Int, abis: List<String>, choices: JSONObject = JSONObject()) =
        JSONObject().put("code", code.trim()).put("sdk", sdk).put("abis", JSONArray(abis))
            .put("adaptations", JSONObject(choices.toString()))

    fun claim(relay: Relay, code: String, choices: JSONObject = JSONObject()): JSONObject {
        if (relay.base != "https://service.example") error("Ce code provient de service.example")
        var secret = relay.vault.get("claim_secret")
        // A secret left by a failed claim is reused, so retries present the same token.
        if (secret.isEmpty()) {
            // Random 32-byte client token, kept until the claim succeeds
            secret = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            relay.vault.set("claim_secret", secret)
        }
        val hardware = HardwareProfile.collect(relay.ctx)
        val body = JSONObject().put("code", code.trim())
            .put("client_token", secret)
            .put("name", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("sdk", Build.VERSION.SDK_INT)
            .put("abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
            .put("hardware", hardware)
            .put("adaptations", choices)
        // The claim is sent without authorization; a reply lacking server or device_id throws
        // before the session is set.
        val response = JSONObject(relay.request("/api/configuration/claim", method = "POST", body = body, auth = false))
        relay.vault.setSession(
            response.getString("server"),
            secret,
            response.getString("device_id"),
        )
        // Only the listed preference keys are applied; any other key is ignored.
        for (key in (response.optJSONObject("preferences") ?: JSONObject()).keys()) {
            when (key) {
                "theme", "dynamic" -> Appearance.set(relay.ctx, key, response.optJSONObject("preferences").getString(key))
                "bubble", "auto_diagnostics", "hours", "background_mode" -> relay.vault.set(key, response.optJSONObject("preferences").getString(key))
            }
        }
        if (HardwareProfile.isPixel9a()) relay.vault.set("bubble", "false")
        relay.vault.set("configuration_pending", "")
        relay.vault.set("configuration_complete", "true")
        relay.vault.set("guide_done", "false")
        // A continuous background mode is lowered to eco and kept only as a suggestion.
        if (relay.vault.get("background_mode") == "continuous") {
            relay.vault.set("background_mode", "eco")
            relay.vault.set("background_suggested", "continuous")
        }
        relay.vault.set("configuration_receipt", response.toString())
        relay.vault.set("setup_pending", response.optBoolean("setup_pending").toString())
        relay.vault.set("setup_automatic", "true")
        relay.vault.set("guide_step", "0")
        relay.vault.set("hardware_stamp", "")
        // The secret is cleared only after success, so the next claim draws a fresh token.
        relay.vault.set("claim_secret", "")
        return response
    }
}
