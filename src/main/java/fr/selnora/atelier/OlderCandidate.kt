package fr.selnora.atelier

/**
 * Thrown when the candidate build code is below the installed one. If either version name is
 * blank, the message always falls back to the "older version" wording.
 */
class OlderCandidate(
    val targetPackage: String,
    val installedCode: Long,
    val candidateCode: Long,
    val installedVersion: String = "",
    val candidateVersion: String = ""
) : IllegalStateException(
    // A version name that is not older while the build code is lower means only the build numbering went backwards.
    if (
        installedVersion.isNotBlank() &&
        candidateVersion.isNotBlank() &&
        compareAppVersions(candidateVersion, installedVersion) >= 0
    ) {
        "Android refuse le numéro de build $candidateCode inférieur au build installé $installedCode. " +
            "Version proposée : $candidateVersion ; installée : $installedVersion. " +
            "Ce n’est pas une ancienne version d’application. Aucune désinstallation automatique."
    } else {
        "La version proposée $candidateVersion (build $candidateCode) est antérieure à la version installée " +
            "$installedVersion (build $installedCode). Aucun déclassement ni effacement automatique."
    }
)
