/*
 * Stateless rules for autoplay, retries and stopping, so callers must pass every state flag on
 * each call.
 */
package br.com.pelratro.player

object PlaybackLifecycleRules {
    fun allowAutoplayAfterLoad(stoppedByBackground: Boolean): Boolean =
        !stoppedByBackground

    /**
     * A retry needs an error plus at least one of visible, inPip or enteringPip, for example an
     * error with inPip alone returns true.
     */
    fun mayRetry(
        errorPresent: Boolean,
        visible: Boolean,
        inPip: Boolean,
        enteringPip: Boolean,
        finishing: Boolean,
        destroyed: Boolean
    ): Boolean = errorPresent &&
        (visible || inPip || enteringPip) &&
        !finishing &&
        !destroyed

    fun stopOnBackground(inPip: Boolean, enteringPip: Boolean): Boolean =
        !inPip && !enteringPip

    /**
     * Any one of finishing, destroyed or not started forces a stop after leaving pip.
     */
    fun stopAfterPipExit(
        finishing: Boolean,
        destroyed: Boolean,
        started: Boolean
    ): Boolean = finishing || destroyed || !started
}
