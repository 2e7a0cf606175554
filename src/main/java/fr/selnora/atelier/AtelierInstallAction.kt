/*
 * Turns an install request into a plain click callback that passes the stored job name to the
 * activity.
 */
package fr.selnora.atelier

import org.json.JSONObject

internal class AtelierInstallAction(
    private val activity: MainActivity,
    private val j: JSONObject,
) : () -> Unit {
    override fun invoke() {
        activity.install(j.getString("job"))
    }
}
