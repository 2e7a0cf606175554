/*
 * Fetches an update part by delegating to ClientUpdates.download.
 */
package fr.selnora.atelier

import java.io.File

fun downloadUpdatePart(activity: MainActivity, part: String): File = ClientUpdates.download(activity, part)
