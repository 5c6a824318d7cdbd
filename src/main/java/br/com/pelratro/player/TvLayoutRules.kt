/*
 * Maps device flags to layout choices: landscape for TV or VOD, top navigation on TV, series grid
 * column counts, and prefetch only when RAM allows.
 */
package br.com.pelratro.player

/**
 * Normalized TV layout and adaptive-series-grid decisions.
 */
internal object TvLayoutRules {

    fun forceLandscapeUi(isTv: Boolean, isVod: Boolean): Boolean = isTv || isVod

    fun useTopNavigation(isTv: Boolean): Boolean = isTv

    /**
     * A TV at 960dp gets 4 columns, while non-TV devices always get 2 at any width.
     */
    fun seriesColumns(isTv: Boolean, widthDp: Int): Int = when {
        !isTv -> 2
        widthDp >= 1100 -> 5
        widthDp >= 800 -> 4
        else -> 3
    }

    fun shouldRunBackgroundPrefetch(isLowRamDevice: Boolean): Boolean = !isLowRamDevice
}
