/*
 * Hex SHA-256 plus small helpers for reading org.json arrays and lenient flags.
 */
package fr.selnora.atelier

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

fun sha(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun JSONArray.strings() = List(length()) { getString(it) }

fun JSONArray.objects() = List(length()) { getJSONObject(it) }

/**
 * Numbers count as true unless they truncate to 0, so 2 is true; strings such as "true" give the
 * fallback.
 */
fun JSONObject.flag(key: String, fallback: Boolean = false): Boolean = when (val value = opt(key)) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    else -> fallback
}
