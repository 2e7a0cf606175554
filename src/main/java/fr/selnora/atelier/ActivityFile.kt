/*
 * Reads a file's text, or gives an empty string when the file is absent.
 */
package fr.selnora.atelier

import java.io.File

private suspend fun readActivityFile(activityFile: File) = activityFile.takeIf(File::exists)?.readText().orEmpty()
