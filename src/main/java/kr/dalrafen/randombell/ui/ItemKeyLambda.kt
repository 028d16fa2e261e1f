package kr.dalrafen.randombell.ui

// Maps a list index to the key of the item at that index.
class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the key function must never return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
