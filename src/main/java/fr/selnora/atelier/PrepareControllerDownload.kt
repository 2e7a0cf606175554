/*
 * Downloads the controller only when ClientUpdates has no file for it yet.
 */
package fr.selnora.atelier

import android.content.Context

internal fun prepareControllerDownload(context: Context) {
    if (ClientUpdates.file(context, "controller") == null) {
        ClientUpdates.download(context, "controller")
    }
}
