/*
 * Reads import options from a picked document and hands them to Compose state for display.
 */
package fr.selnora.atelier

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun importOptionsPreview(
    activity: MainActivity,
    uri: Uri,
    importPreview: MutableState<JSONObject?>,
) {
    // Reading runs on the IO dispatcher, and the state write resumes back on the caller's context.
    val preview = withContext(Dispatchers.IO) { readImportOptions(activity, uri) }
    importPreview.value = preview
}
