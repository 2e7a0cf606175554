/*
 * Turns a switch's on/off value into the profile's notification_policy setting for one app and
 * hands it to queueProfile. That queues an edited copy of the profile as the app's draft and sets
 * the status line, so nothing changes on the server until the draft is sent.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class NotificationPolicyCallback (
    private val profile: JSONObject,
    private val pkg: String,
    private val relay: Relay,
    private val drafts: MutableState<JSONObject>,
    private val selectedApps: MutableState<List<String>>,
    private val status: MutableState<String>,
) : Function1<Boolean, Unit> {
    /**
     * True maps to "notify_first" and false maps to "automatic". No other values are ever written
     * for this key.
     */
    override fun invoke(enabled: Boolean) {
        MainActivity.queueProfile(
            relay,
            drafts,
            selectedApps,
            status,
            profile,
            pkg,
            "notification_policy",
            if (enabled) "notify_first" else "automatic"
        )
    }
}

/**
 * Changes [key] of [pkg]'s profile to [value]: the changed profile is queued as the app's draft,
 * which the next batch sends to the server.
 */
internal fun MainActivity.Atelier.queueProfile(
    relay: Relay,
    drafts: MutableState<JSONObject>,
    selectedApps: MutableState<List<String>>,
    status: MutableState<String>,
    profile: JSONObject,
    pkg: String,
    key: String,
    value: Any,
) {
    // Parsing the profile's text builds a new JSONObject, so the caller's profile stays unchanged.
    // put replaces any existing value under key.
    saveDraft(relay, drafts, selectedApps, pkg, JSONObject(profile.toString()).put(key, value))
    status.value = "Modification enregistrée en brouillon · confirmez l’ajout avec le bouton fixe."
}
