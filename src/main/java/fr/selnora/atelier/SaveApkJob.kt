/*
 * Saves the APK for the given id through ApkExports on the IO dispatcher, returning its Uri.
 */
package fr.selnora.atelier

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveApkJob(activity: MainActivity, id: String): Uri =
    withContext(Dispatchers.IO) { ApkExports.save(activity, id) }
