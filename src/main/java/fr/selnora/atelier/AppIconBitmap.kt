/*
 * Loads a package's icon through the relay; any thrown error yields null.
 */
package fr.selnora.atelier

import android.graphics.Bitmap

fun loadAppIcon(relay: Relay, pkg: String): Bitmap? = try {
    relay.icon(pkg)
} catch (_: Throwable) {
    null
}
