package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Claims the configuration for [code] with the current [choices] map. */
suspend fun claimChoices(relay: Relay, code: MutableState<String>, choices: MutableState<JSONObject>): JSONObject =
    ConfigurationCodes.claim(relay, code.value, choices.value)
