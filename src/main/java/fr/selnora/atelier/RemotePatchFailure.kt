/*
 * Exception for a failed remote patch, holding the patch name when known, a trace text and
 * optional JSON failure details.
 */
package fr.selnora.atelier

import org.json.JSONObject

class RemotePatchFailure(
    val patchName: String?,
    val trace: String,
    message: String,
    val failure: JSONObject? = null,
) : Exception(message)
