/*
 * Stores an open-series callback and a show, and invoking it passes that show to the callback.
 */
package br.com.pelratro.player

internal class HomeLibrarySeriesOpenAction(
    private val onOpenSeries: (SeriesFeature) -> Unit,
    private val show: SeriesFeature
) : () -> Unit {
    override fun invoke() = onOpenSeries(show)
}
