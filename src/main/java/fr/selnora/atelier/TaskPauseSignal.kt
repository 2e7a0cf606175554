package fr.selnora.atelier

/**
 * Thrown by a progress report when the server pauses the batch; [forced] for a forced pause.
 */
internal class TaskPauseSignal(val forced: Boolean) : Exception()
