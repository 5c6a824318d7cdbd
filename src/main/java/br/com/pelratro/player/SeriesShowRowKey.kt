package br.com.pelratro.player

/**
 * Turns a grid position into the key of the series row there; index must be within items.
 */
class SeriesShowRowKey(
    private val key: (Any?) -> Any,
    private val items: List<SeriesShowRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
