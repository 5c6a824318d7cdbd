/*
 * Returns the probe's integer code for the source URL currently held in state.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState

fun probeM3uSource(m3uSource: MutableState<String>): Int =
    M3uSourceProbe.check(m3uSource.value)
