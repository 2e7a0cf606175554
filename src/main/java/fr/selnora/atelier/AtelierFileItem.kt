/*
 * Renders one entry of a lazy list whose items are JSON files. The item at the given index is read
 * from disk and parsed, then passed with the shared screen state to ReadyCardContent inside a
 * Card. The constructor captures the list and state holders once, and invoke is called for each
 * index; its scope argument is not read.
 */
package fr.selnora.atelier

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.File

class AtelierFileItem(
    private val items: List<Any?>,
    private val relay: Relay,
    private val activity: MainActivity,
    private val exportFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val coroutineScope: CoroutineScope,
    private val catalog: MutableState<JSONObject>,
    private val reinstallJobs: Set<String>,
    private val exportPending: MutableState<String>,
    private val status: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val profileError: MutableState<String>,
    private val discardReady: MutableState<JSONObject?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast assumes every entry of items is a File, and any other type throws here. The
        // file is read again each time this item is composed.
        val file = items[index] as File
        // Files that cannot be read as JSON are not shown
        val job = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return@invoke
        Card {
            ReadyCardContent(
                job,
                relay,
                activity,
                exportFolder,
                coroutineScope,
                catalog,
                reinstallJobs,
                exportPending,
                status,
                busy,
                profileError,
                discardReady
            )
        }
    }
}
