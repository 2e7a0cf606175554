package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import java.io.File

/**
 * Adds no logic: all state goes unchanged to runRemoteCommands, with commands moved from first to
 * last argument.
 */
fun refreshChanged(
    commands: JSONArray,
    scope: CoroutineScope,
    activity: MainActivity,
    handledCommands: MutableState<Set<String>>,
    readyFiles: MutableState<List<File>>,
    installInFlight: MutableState<Boolean>,
    installQueue: MutableState<List<String>>,
    status: MutableState<String>,
    installBatchSize: MutableIntState,
    tab: MutableIntState,
    systemInstallPending: MutableState<Boolean>,
    relay: Relay,
    microGBusy: MutableState<Boolean>,
    microGRelease: MutableState<MicroGRelease?>,
    microGMessage: MutableState<String>,
    showMicroGPrompt: MutableState<Boolean>,
    notificationsOpen: MutableState<Boolean>,
    sourcesSection: MutableState<Int>
) {
    runRemoteCommands(
        scope,
        activity,
        handledCommands,
        readyFiles,
        installInFlight,
        installQueue,
        status,
        installBatchSize,
        tab,
        systemInstallPending,
        relay,
        microGBusy,
        microGRelease,
        microGMessage,
        showMicroGPrompt,
        notificationsOpen,
        sourcesSection,
        commands
    )
}
