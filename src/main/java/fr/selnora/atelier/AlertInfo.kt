package fr.selnora.atelier

/** Explication d’une alerte et actions proposées. */
internal data class AlertInfo(
    val family: AlertFamily,
    val type: String,
    val title: String,
    val explanation: String,
    val actions: List<AlertAction>
)
