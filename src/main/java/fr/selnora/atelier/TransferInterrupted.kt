/*
 * Marks an interrupted download. The cause may be null.
 */
package fr.selnora.atelier

import java.io.IOException

internal class TransferInterrupted(cause: IOException? = null) :
    IOException("Téléchargement interrompu. Reprise à partir des données reçues.", cause)
