package fr.selnora.atelier

import org.json.JSONObject

internal class InstallOrRecoverAction(
    private val entry: JSONObject,
    private val activity: MainActivity,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val tab: androidx.compose.runtime.MutableIntState,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // optString yields an empty string when "package" is absent, so installOrRecover never
        // gets null.
        val pkg = entry.optString("package")
        MainActivity.Atelier.installOrRecover(activity, status, tab, id, pkg)
    }
}
