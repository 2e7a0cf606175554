package fr.selnora.atelier

/** Action proposée pour une alerte : identifiant traité par l’écran et libellé du bouton. */
internal data class AlertAction(val id: String, val label: String)
