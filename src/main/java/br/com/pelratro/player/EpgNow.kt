/*
 * Pairs current and next programmes; channelFound defaults to false if omitted.
 */
package br.com.pelratro.player

data class EpgNow(val current: EpgProgram?, val next: EpgProgram?, val channelFound: Boolean = false)
