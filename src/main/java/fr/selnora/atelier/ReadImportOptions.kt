/*
 * Reads an import file fully as text, on the calling thread, and returns ManagedImport's preview.
 */
package fr.selnora.atelier

import android.net.Uri
import org.json.JSONObject

fun readImportOptions(activity: MainActivity, uri: Uri): JSONObject =
    activity.contentResolver.openInputStream(uri).use { stream ->
        val text = stream!!.bufferedReader().use { it.readText() }
        ManagedImport.preview(text)
    }
