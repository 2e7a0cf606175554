/*
 * Three named outcomes, with no state or behavior of their own.
 */
package fr.selnora.atelier

enum class PreparationOutcome { COMPLETE, RETRY, YIELD }
