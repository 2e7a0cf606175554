/*
 * Reads a document's bytes, stopping near a size cap, and decodes them as UTF-8 text.
 */
package fr.selnora.atelier

import android.net.Uri
import java.io.ByteArrayOutputStream

suspend fun readSourceText(activity: MainActivity, uri: Uri): String {
    // Reading stops once about 1 MiB has been collected.
    val maxSourceTextBytes = 1024 * 1024
    return activity.contentResolver.openInputStream(uri)!!.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        // The cap is checked before each read, so output can pass it by almost one buffer: at
        // 1,048,575 bytes one more read may add 8192.
        while (output.size() < maxSourceTextBytes) {
            val count = input.read(buffer)
            if (count <= 0) break
            output.write(buffer, 0, count)
        }
        // A cut at the cap can split a multi-byte character, which then decodes as a replacement
        // character.
        output
    }.toString("UTF-8")
}
