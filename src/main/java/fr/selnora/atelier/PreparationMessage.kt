/*
 * Gives the progress message of the first running work tagged preparation, or an empty string.
 */
package fr.selnora.atelier

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager

private suspend fun Context.loadPreparationMessage(): String {
    // get() blocks the calling thread until WorkManager answers.
    val infos = WorkManager.getInstance(this).getWorkInfosByTag("preparation").get()
    return infos.firstOrNull { it.state == WorkInfo.State.RUNNING }
        ?.progress
        ?.getString("message")
        .orEmpty()
}
