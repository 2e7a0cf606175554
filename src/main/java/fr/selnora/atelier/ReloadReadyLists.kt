/*
 * Reconciles the ready-update store on the IO dispatcher, then copies its available files and
 * records into Compose state.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun reloadReadyLists(
    activity: MainActivity,
    readyFiles: MutableState<List<File>>,
    readyRecords: MutableState<List<JSONObject>>,
) {
    // Reconciliation finishes before either list is read, so both lists come from the reconciled
    // store.
    withContext(Dispatchers.IO) { ReadyUpdates.reconcile(activity) }
    readyFiles.value = ReadyUpdates.availableFiles(activity)
    readyRecords.value = ReadyUpdates.records(activity)
}
