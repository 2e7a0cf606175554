/*
 * Holds one log line's id, text, level and origin as an immutable value.
 */
package fr.selnora.atelier

data class LiveLogLine(
    val id: String,
    val text: String,
    val level: String,
    val origin: String,
)
