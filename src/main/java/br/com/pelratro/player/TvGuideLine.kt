package br.com.pelratro.player

/**
 * One channel of the TV guide with its now/next programmes; guide is null until the XMLTV lookup
 * answers.
 */
data class TvGuideLine(val channel: M3uEntry, val guide: EpgNow?)
