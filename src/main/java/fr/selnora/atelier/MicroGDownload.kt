/*
 * Downloads a MicroG RE release APK into app-private storage and returns the verified file. If a
 * final file already exists, it is reverified and reused. Otherwise the URL is checked, and the
 * body is streamed into a .part file under size limits. That file is then verified and renamed to
 * its final name. Any exception inside the transfer deletes the partial file.
 */
package fr.selnora.atelier

import android.content.Context
import java.io.File
import java.net.URI
import javax.net.ssl.HttpsURLConnection

internal suspend fun downloadMicroG(ctx: Context, release: MicroGRelease): File {
    val folder = File(ctx.filesDir, "microg-updates").apply { mkdirs() }
    // Every character other than letters, digits, dot, underscore or hyphen becomes an underscore,
    // so "a/b.apk" becomes "a_b.apk".
    val safeName = release.assetName.replace(Regex("[^A-Za-z0-9._-]"), "_")
    val final = File(folder, "${release.version}-$safeName")
    // This sits outside the try block, so an exception from verify propagates without deleting the
    // file.
    if (final.exists()) {
        MicroGUpdates.verify(ctx, release, final)
        return final
    }
    val part = File(folder, "${final.name}.part")
    val uri = URI(release.url)
    // The check runs before connecting. Only https to github.com under this repository's
    // release-download path passes.
    if (uri.scheme != "https" || uri.host != "github.com" ||
        !uri.path.startsWith("/LandadexApp/MicroG-RE/releases/download/")
    ) error("URL MicroG RE hors source officielle")
    val connection = (uri.toURL().openConnection() as HttpsURLConnection)
    try {
        connection.connectTimeout = 20_000
        connection.readTimeout = 60_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "Atelier-Patch-Android")
        // Any code other than 200 fails, including 206.
        if (connection.responseCode != 200) {
            error("Téléchargement GitHub HTTP ${connection.responseCode}")
        }
        // After redirects are followed, connection.url holds the final location.
        val finalHost = connection.url.host.lowercase()
        if (finalHost != "github.com" && !finalHost.endsWith(".githubusercontent.com")) {
            error("Redirection GitHub non autorisée")
        }
        // The free space must exceed the announced size plus 128 MiB, so a 90 MiB release needs
        // more than 218 MiB.
        if (folder.usableSpace <= release.bytes + 128L * 1024L * 1024L) {
            error("Espace insuffisant pour MicroG RE")
        }
        var total = 0L
        connection.inputStream.use { input ->
            part.outputStream().use { output ->
                val buf = ByteArray(128 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // This check runs before the chunk is written.
                    if (total > 100L * 1024L * 1024L || total > release.bytes) {
                        error("APK MicroG RE plus volumineux qu’annoncé")
                    }
                    output.write(buf, 0, n)
                }
            }
        }
        // A stream that ends early also fails, so verify only sees exactly release.bytes.
        if (total != release.bytes) error("APK MicroG RE incomplet")
        MicroGUpdates.verify(ctx, release, part)
        // A failed rename throws, and the catch then deletes the part file.
        if (!part.renameTo(final)) error("Impossible d’enregistrer l’APK MicroG RE")
        return final
    } catch (e: Exception) {
        part.delete()
        throw e
    } finally {
        connection.disconnect()
    }
}
