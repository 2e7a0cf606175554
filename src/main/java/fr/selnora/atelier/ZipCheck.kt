package fr.selnora.atelier

import android.net.Uri

// ZIP archives start with the "PK" signature.
suspend fun isZipSource(activity: MainActivity, uri: Uri): Boolean =
    activity.contentResolver.openInputStream(uri)!!.use { input ->
        val header = ByteArray(4)
        // Only the first two bytes are compared, and fewer than four bytes read counts as not ZIP.
        input.read(header) == 4 && header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte()
    }
