package fr.selnora.atelier

/**
 * A file-private exception, so it can be thrown and caught only here.
 */
internal class TaskCancelSignal : Exception()
