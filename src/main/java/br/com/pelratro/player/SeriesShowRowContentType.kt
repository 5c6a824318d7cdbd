package br.com.pelratro.player

/**
 * Turns a grid position into the content type of that series row; index must be within items.
 */
class SeriesShowRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<SeriesShowRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
