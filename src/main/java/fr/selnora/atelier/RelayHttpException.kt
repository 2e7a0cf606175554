/*
 * Exception that carries an HTTP status code with its message and can also be caught as
 * IllegalStateException.
 */
package fr.selnora.atelier

class RelayHttpException(val statusCode: Int, message: String) : IllegalStateException(message)
