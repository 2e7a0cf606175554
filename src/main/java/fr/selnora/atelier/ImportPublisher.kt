/*
 * Builds a publisher reference from a picked file for a package and stores it as a pending
 * confirmation.
 */
package fr.selnora.atelier

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importPublisher(
    pkg: String,
    activity: MainActivity,
    uri: Uri,
    publisherConfirm: MutableState<Pair<String, List<String>>?>,
) {
    val reference = withContext(Dispatchers.IO) { publisherReference(activity, pkg, uri) }
    // The package travels with its reference so the confirmation knows which package it applies
    // to.
    publisherConfirm.value = pkg to reference
}
