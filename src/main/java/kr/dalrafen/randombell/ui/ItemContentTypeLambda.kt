package kr.dalrafen.randombell.ui

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the content type must never be null.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
