/*
 * A callable object that, when invoked, opens the releases web page through an ACTION_VIEW intent
 * from the given activity.
 */
package fr.selnora.atelier

import android.content.Intent
import android.net.Uri

internal class OpenReleasesAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/LandadexApp/MicroG-RE/releases"))
        )
    }
}
