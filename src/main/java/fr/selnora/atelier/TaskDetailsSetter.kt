/*
 * Callback that stores the chosen task id in the task-details state.
 */
package fr.selnora.atelier

internal class TaskDetailsSetter(
    private val taskDetails: androidx.compose.runtime.MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        MainActivity.Atelier.setTaskDetails(taskDetails, id)
    }
}
