package fr.selnora.atelier

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

/**
 * The user's calendar for new proposals (vault keys `proposal_limit`, `proposal_start`,
 * `proposal_end` "HH:mm", `proposal_weekday` 0 = every day or 1..7 = Monday..Sunday,
 * `proposal_period`). Instagram follows only the hours; Atelier Patch the hours and the day;
 * MicroG RE only the hours on a Pixel 8a and nothing elsewhere; the other apps everything.
 */
object ProposalWindow {
    val weekdays = listOf("Tous les jours", "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")
    val periods = listOf("month" to "Tout le mois", "start" to "Début", "middle" to "Milieu", "end" to "Fin")
    private val time = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")

    fun valid(start: String, end: String) = time.matches(start) && time.matches(end)

    fun label(start: String, end: String) = "$start – $end"

    /** The package whose rules apply: the source app of a patched clone, else the package itself. */
    fun calendarPackage(item: JSONObject): String? =
        item.optString("source_package").ifBlank { item.optString("package") }.takeIf { it.isNotBlank() && it != "null" }

    fun allowed(vault: Vault, now: Long = System.currentTimeMillis(), packageName: String? = null): Boolean {
        if (packageName == MicroGUpdates.PACKAGE && !UpdateDevicePolicy.isPixel8a()) return true
        val start = vault.get("proposal_start", "08:00")
        val end = vault.get("proposal_end", "22:00")
        if (vault.get("proposal_limit") != "true" || !valid(start, end)) return true
        val at = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
        val minute = at.hour * 60 + at.minute
        val from = start.substring(0, 2).toInt() * 60 + start.substring(3).toInt()
        val to = end.substring(0, 2).toInt() * 60 + end.substring(3).toInt()
        // Equal bounds cover the whole day; a range that crosses midnight belongs to the day it starts.
        if (from != to && (if (from < to) minute !in from until to else minute in to until from)) return false
        if (packageName == "com.instagram.android" || packageName == MicroGUpdates.PACKAGE) return true
        val day = (if (from > to && minute < to) at.minusDays(1) else at).toLocalDate()
        val weekday = vault.get("proposal_weekday", "0").toIntOrNull() ?: 0
        if (weekday in 1..7 && day.dayOfWeek.value != weekday) return false
        if (packageName in ClientUpdates.packages.values) return true
        return when (vault.get("proposal_period", "month")) {
            "start" -> day.dayOfMonth <= 10
            "middle" -> day.dayOfMonth in 11..20
            "end" -> day.dayOfMonth > 20
            else -> true
        }
    }
}
