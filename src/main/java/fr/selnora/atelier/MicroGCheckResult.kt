/*
 * Same IO-dispatched checkDue call, but passing true; checkMicroGJob relies on this variant.
 */
package fr.selnora.atelier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun microGCheckResult(activity: MainActivity): MicroGRelease? =
    withContext(Dispatchers.IO) { MicroGUpdates.checkDue(activity, true) }
