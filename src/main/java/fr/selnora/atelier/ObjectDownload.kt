package fr.selnora.atelier

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.security.MessageDigest

private val contentRange = Regex("""bytes ([0-9]+)-([0-9]+)/([0-9]+)""")

/** SHA-256 du fichier, lu par blocs. */
fun sha(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(1 shl 20)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Télécharge un objet identifié par son SHA-256, dans [folder].
 *
 * Les octets arrivent dans un fichier .part ; s'ils correspondent à [id], le fichier
 * prend son nom définitif. Une coupure est reprise sur place via la requête Range — une
 * réponse 200 au lieu de 206 recommence le transfert. Trois tentatives au plus.
 */
fun downloadVerifiedObject(
    id: String,
    folder: File,
    connect: () -> HttpURLConnection,
    progress: (Long, Long) -> Unit,
): File {
    // The id is also the file name, so it must be exactly 64 lowercase hex characters.
    require(id.matches(Regex("[a-f0-9]{64}")))
    folder.mkdirs()
    val target = File(folder, id)
    val part = File(folder, "$id.part")
    // A complete object with a matching hash is returned without any network call.
    if (target.isFile && sha(target) == id) return target
    // Only TransferInterrupted is retried; other errors propagate at once. A false result also
    // uses up an attempt.
    repeat(3) { attempt ->
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        val connection = connect()
        try {
            val verified = receiveObject(connection, part, id, progress)
            if (verified) {
                if (!part.renameTo(target)) error("Impossible de finaliser le téléchargement")
                return target
            }
        } catch (interrupted: TransferInterrupted) {
            if (attempt == 2) throw interrupted
        } finally {
            connection.disconnect()
        }
    }
    // Reached when the last attempt returned false without throwing.
    throw TransferInterrupted()
}

/**
 * Une tentative : envoie la requête (avec Range si .part existe), reçoit, persiste.
 * @return true si le SHA-256 de [part] correspond ;
 * false si un fichier déjà complet ne correspond pas (supprimé, à retenter depuis le début).
 */
private fun receiveObject(
    connection: HttpURLConnection,
    part: File,
    id: String,
    progress: (Long, Long) -> Unit,
): Boolean {
    // Octets bruts demandés ; reprise à partir de la taille déjà reçue.
    var offset = if (part.isFile) part.length() else 0L
    // Identity encoding keeps byte offsets valid for Range and the size checks.
    connection.setRequestProperty("Accept-Encoding", "identity")
    if (offset > 0L) connection.setRequestProperty("Range", "bytes=$offset-")
    val code = readFromNetwork { connection.responseCode }
    // On a resume, 416 means nothing lies beyond the offset.
    if (code == 416 && offset > 0L) { // reprise devenue inutile : le fichier est complet
        if (sha(part) == id) return true
        discardPartial(part)
        return false
    }
    if (code != 200 && code != 206) error("Téléchargement HTTP $code")
    var total = connection.contentLengthLong
    var resumed = code == 206 && offset > 0L
    // A 206 must cover exactly offset to size-1: offset 1000 and size 5000 need "bytes
    // 1000-4999/5000", and a length of 4000 if one is given. Otherwise the part is dropped and the
    // attempt retried.
    if (code == 206) {
        val (start, end, size) = contentRange
            .matchEntire(connection.getHeaderField("Content-Range") ?: "")
            ?.groupValues?.drop(1)?.map { it.toLongOrNull() }
            ?: listOf(null, null, null)
        val plausible = start == offset && end != null && size != null &&
            end == size - 1L && size > offset &&
            (total < 0L || total == size - offset)
        if (plausible) total = size else { discardPartial(part); throw TransferInterrupted() }
    }
    // A 200 restarts at byte 0; with append off, FileOutputStream truncates the part.
    if (!resumed) offset = 0L
    // An unknown length (-1) makes remaining zero, which skips the space check.
    val remaining = if (total >= 0L) total - offset else 0L
    part.parentFile!!.let {
        if (it.usableSpace - (256L shl 20) < remaining) error("Espace insuffisant sur le téléphone")
    }
    readFromNetwork { connection.inputStream }.use { input ->
        FileOutputStream(part, resumed).use { output ->
            val buffer = ByteArray(256 shl 10)
            while (true) {
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                val chunk = readFromNetwork { input.read(buffer) }
                if (chunk < 0) break
                // Total 5000, offset 4900 and a 200-byte chunk fail here; this IOException is
                // outside readFromNetwork, so it is not retried.
                if (total >= 0L && chunk > total - offset) throw IOException("Le téléchargement dépasse la taille annoncée")
                output.write(buffer, 0, chunk)
                offset += chunk
                progress(offset, total)
            }
        }
    }
    // Flux terminé avant la taille annoncée : interruption transitoire, à retenter.
    if (total >= 0L && offset < total) throw TransferInterrupted()
    // A mismatch deletes the part so no later attempt resumes from bad bytes.
    if (sha(part) != id) {
        discardPartial(part)
        error("Empreinte incorrecte : fichier refusé")
    }
    return true
}

/**
 * A missing file is fine; only a failed delete is an error.
 */
private fun discardPartial(part: File) {
    if (part.exists() && !part.delete())
        error("Impossible de réinitialiser le téléchargement")
}

/** Convertit une IOException réseau en [TransferInterrupted], pour une nouvelle tentative. */
private inline fun <T> readFromNetwork(read: () -> T): T =
    try {
        read()
    } catch (exception: IOException) {
        throw TransferInterrupted(exception)
    }
