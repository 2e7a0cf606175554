package fr.selnora.atelier

/**
 * A file-private exception that carries the forced flag to whatever catches it.
 */
internal class TaskPauseSignal(val forced: Boolean) : Exception()
