package fr.selnora.atelier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectTaskAction(private val job: JSONObject, private val taskDetails: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        // Stores only the job's id. getString throws if "id" is missing.
        taskDetails.value = job.getString("id")
    }
}
