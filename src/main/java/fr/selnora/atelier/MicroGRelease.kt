/*
 * Holds one downloadable release asset with its size, checksum, notes and publication channel.
 */
package fr.selnora.atelier

data class MicroGRelease(
    val version: String,
    val assetName: String,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val page: String,
    val notes: List<String>,
    val published: String,
    val channel: String = "stable",
    val prerelease: Boolean = false
)
