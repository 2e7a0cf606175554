/*
 * Lets a MainActivity pass itself, with true, to Diagnostics.flush.
 */
package fr.selnora.atelier

internal suspend fun MainActivity.flushDiagnostics() {
    Diagnostics.flush(this, true)
}
