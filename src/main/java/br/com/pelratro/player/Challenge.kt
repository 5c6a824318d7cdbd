/*
 * Internal holder for a question, answer strings, an Int correct and explanation.
 */
package br.com.pelratro.player

internal data class Challenge(val question: String, val answers: List<String>, val correct: Int, val explanation: String)
