/*
 * Applies server commands to the screen. applyRemoteCommands moves the commands array from first
 * to last argument and forwards everything to runRemoteCommands. That function records each new id
 * in handledCommands, then either launches an update install in the given scope or acknowledges
 * the command as unknown through MainActivity.ackCommand.
 */
package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.io.File

fun applyRemoteCommands(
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

/**
 * Runs each command the server sent that this screen has not handled yet, once: an update of
 * Atelier is installed and acknowledged by [runRemoteCommand]; a command of another type is
 * acknowledged as not understood, so the server stops sending it.
 */
fun runRemoteCommands(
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
    sourcesSection: MutableState<Int>,
    commands: JSONArray
) {
    for (command in commands.objects()) {
        val id = command.optString("id")
        // An id already in the set is skipped, so a command sent again, in this array or a later
        // call, is not run twice. Commands with no id are never acknowledged.
        if (id.isEmpty() || id in handledCommands.value) continue
        // The id is recorded before the work starts, so it stays handled even if the install or
        // the acknowledgement fails.
        handledCommands.value += id
        when (command.optString("type")) {
            "install_atelier_update" -> scope.launch { runRemoteCommand(activity, status, id, scope, relay) }
            else -> MainActivity.ackCommand(scope, relay, id, false, "Commande inconnue : ${command.optString("type")}")
        }
    }
}
