package fr.selnora.atelier

/**
 * Thrown by a progress report when the server cancels the job being prepared.
 */
internal class TaskCancelSignal : Exception()
