/*
 * Builds the proposal-schedule settings screen from a stateless card and a stateful wrapper that
 * feeds it. The card shows a switch, weekday chips, period-of-month chips and start/end time
 * fields, and sends every change out through callbacks. The wrapper loads those values from the
 * vault, holds them in Compose state and writes them back only when the save button is pressed.
 * Below the card, it shows whether new proposals are allowed now, working from the vault's saved
 * values whenever its clock state changes or a save happens.
 */
package fr.selnora.atelier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: every value arrives as a parameter and every edit leaves through a
 * callback, so the caller must update its state for the UI to change. The opt-in is needed because
 * FlowRow is an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProposalScheduleCard(
    enabled: Boolean,
    start: String,
    end: String,
    weekday: Int,
    period: String,
    onEnabled: (Boolean) -> Unit,
    onStart: (String) -> Unit,
    onEnd: (String) -> Unit,
    onWeekday: (Int) -> Unit,
    onPeriod: (String) -> Unit,
    onSave: () -> Unit
) = Card {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "Calendrier des propositions",
            style = MaterialTheme.typography.titleLarge
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A weight of 1f lets the label take all leftover width, which pushes the switch to
            // the row's end.
            Text("Limiter les nouvelles propositions", modifier = Modifier.weight(1f))
            AgentSwitch(
                "settings.schedule.enabled",
                "Limiter les nouvelles propositions",
                enabled,
                onEnabled
            )
        }
        Text("Jour de la semaine", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The weekday is stored as a position in ProposalWindow.weekdays, so a chip is
            // selected when its index equals weekday. A value outside that range selects no chip.
            ProposalWindow.weekdays.forEachIndexed { index, label ->
                AgentFilterChip(
                    "settings.schedule.weekday.$index",
                    label,
                    weekday == index,
                    { onWeekday(index) },
                    { Text(label) }
                )
            }
        }
        Text("Période du mois", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip matches on the stored key, not the label, so the label text can change
            // without affecting saved values.
            ProposalWindow.periods.forEach { (key, label) ->
                AgentFilterChip(
                    "settings.schedule.period.$key",
                    label,
                    period == key,
                    { onPeriod(key) },
                    { Text(label) }
                )
            }
        }
        Text("Plage horaire", style = MaterialTheme.typography.titleSmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both fields have weight 1f, so they split the row's width equally.
            AgentTimeField("settings.window.start", "Début", start, onStart, Modifier.weight(1f))
            AgentTimeField("settings.window.end", "Fin", end, onEnd, Modifier.weight(1f))
        }
        Text(
            "Les autres applications suivent le jour, la période du mois et les heures. " +
                "Instagram suit uniquement les heures. Les mises à jour d’Atelier Patch suivent les heures et le jour, sans période du mois. " +
                "MicroG RE suit uniquement les heures sur Pixel 8a ; les autres téléphones ignorent le calendrier. " +
                "Heure locale du téléphone. Une plage qui traverse minuit appartient au jour où elle commence.",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "Les contrôles et préparations continuent. Les nouvelles notifications des applications " +
                "patchées attendent la prochaine période autorisée ; les APK déjà prêts et les actions manuelles restent accessibles.",
            style = MaterialTheme.typography.bodySmall
        )
        // The same check also disables the save button, so an invalid pair of times can never be
        // written to the vault.
        if (!ProposalWindow.valid(start, end)) {
            Text(
                "Utilisez des horaires au format 24 h, par exemple 08:00 et 22:00.",
                color = MaterialTheme.colorScheme.error
            )
        }
        AgentOutlinedButton(
            "settings.schedule.save",
            "Enregistrer le calendrier",
            onSave,
            enabled = ProposalWindow.valid(start, end)
        ) {
            Text("Enregistrer le calendrier")
        }
    }
}

/**
 * The "schedule" settings: [ProposalScheduleCard] over the vault's `proposal_*` values, saved
 * together by its button, and whether a proposal may be shown now (checked again every minute).
 */
@Composable
fun ProposalScheduleSettings(vault: Vault) {
    // Only the exact string "true" turns the limit on; a missing or different value means off,
    // matching the toString() written on save.
    var enabled by remember { mutableStateOf(vault.get("proposal_limit") == "true") }
    var start by remember { mutableStateOf(vault.get("proposal_start", "08:00")) }
    var end by remember { mutableStateOf(vault.get("proposal_end", "22:00")) }
    // A non-numeric stored value, for example "x", gives null from toIntOrNull and falls back to
    // 0.
    var weekday by remember { mutableIntStateOf(vault.get("proposal_weekday", "0").toIntOrNull() ?: 0) }
    var period by remember { mutableStateOf(vault.get("proposal_period", "month")) }
    var saved by remember { mutableIntStateOf(0) }
    val clock = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so the loop starts once when this composable enters composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) { proposalClockLoop(clock) }
    // These callbacks change only local state; the vault keeps its previous values until the save
    // lambda runs.
    ProposalScheduleCard(enabled, start, end, weekday, period, { enabled = it }, { start = it }, { end = it }, { weekday = it }, { period = it }) {
        vault.set("proposal_limit", enabled.toString())
        vault.set("proposal_start", start)
        vault.set("proposal_end", end)
        vault.set("proposal_weekday", weekday.toString())
        vault.set("proposal_period", period)
        // Bumping this counter changes a remember key below, forcing a fresh check right after
        // saving instead of waiting for the next clock change.
        saved++
    }
    // allowed reads the vault, not the local fields, so unsaved edits do not affect this status.
    val now = remember(clock.longValue, saved) { ProposalWindow.allowed(vault, clock.longValue) }
    // The waiting label also uses the saved times from the vault, with the same 08:00 and 22:00
    // defaults as the initial field values.
    Text(
        if (now) "Nouvelles propositions autorisées maintenant." else "Nouvelles propositions en attente de la prochaine période (${ProposalWindow.label(vault.get("proposal_start", "08:00"), vault.get("proposal_end", "22:00"))}).",
        style = MaterialTheme.typography.bodySmall,
    )
}
