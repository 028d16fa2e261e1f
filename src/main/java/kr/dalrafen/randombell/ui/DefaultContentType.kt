package kr.dalrafen.randombell.ui

// Default content type for list items: none.
object DefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
