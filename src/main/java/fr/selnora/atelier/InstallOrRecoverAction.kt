package fr.selnora.atelier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class InstallOrRecoverAction(
    private val record: JSONObject,
    private val pkg: String,
    private val activity: MainActivity,
    private val status: MutableState<String>,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // getString throws JSONException at click time if the record has no "job" value.
        MainActivity.installOrRecover(activity, status, tab, record.getString("job"), pkg)
    }
}
