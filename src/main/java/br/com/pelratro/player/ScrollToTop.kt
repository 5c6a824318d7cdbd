/*
 * Suspends while the scroll state jumps to offset zero, without animation.
 */
package br.com.pelratro.player

import androidx.compose.foundation.ScrollState

suspend fun scrollToTop(scroll: ScrollState) {
    scroll.scrollTo(0)
}
