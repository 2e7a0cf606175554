/*
 * Same IO-dispatched ApkExports.save call as saveApkJob, used once an export folder is chosen.
 */
package fr.selnora.atelier

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveApkToFolderJob(activity: MainActivity, id: String): Uri =
    withContext(Dispatchers.IO) { ApkExports.save(activity, id) }
