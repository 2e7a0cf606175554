/*
 * Turns an install request into a plain click callback that passes the stored job name to the
 * activity.
 */
package fr.selnora.atelier

import org.json.JSONObject

internal class AtelierInstallAction(
    private val activity: MainActivity,
    private val record: JSONObject,
) : () -> Unit {
    override fun invoke() {
        activity.install(record.getString("job"))
    }
}
