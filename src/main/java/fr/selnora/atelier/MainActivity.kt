package fr.selnora.atelier

/**
 * Maps a job status to its French label. An unknown status is shown as the raw value.
 */
fun jobLabel(value: String): String = when (value) {
    "queued" -> "En attente du VPS"
    "running" -> "Préparation en cours"
    "proposed" -> "Mise à jour disponible"
    "ready" -> "Prête à signer"
    "prepared" -> "Mise à jour prête"
    "local_ready" -> "Prête à préparer sur le téléphone"
    "failed" -> "Échec de préparation"
    "cancelled" -> "Annulée"
    else -> value
}
