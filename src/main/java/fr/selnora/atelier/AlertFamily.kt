/*
 * Five alert families, each pairing a French title with a subtitle that says where the failure
 * happened: original APKs, the server, this phone, patch sources, or the app itself.
 */
package fr.selnora.atelier

/** Famille d’alertes, avec son titre et son sous-titre. */
internal enum class AlertFamily(val title: String, val subtitle: String) {
    ORIGINALS("APK d’origine à fournir", "Le serveur n’a pas pu obtenir ou authentifier l’application d’origine."),
    SERVER("Préparation sur le serveur", "Le patchage a échoué sur le VPS."),
    PHONE("Téléchargement, signature et installation", "Étapes réalisées sur ce téléphone."),
    SOURCES("Sources de patchs", "Une source est indisponible ou ses patchs ont changé."),
    APP("Fonctionnement d’Atelier Patch", "Erreurs internes de l’application ou du moteur local.")
}
