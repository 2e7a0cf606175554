/*
 * Calls MicroGUpdates.checkDue off the main thread, without the second argument, yielding a
 * release or null.
 */
package fr.selnora.atelier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun latestMicroGLookup(activity: MainActivity): MicroGRelease? =
    withContext(Dispatchers.IO) { MicroGUpdates.checkDue(activity) }
