package kr.dalrafen.randombell.ui

/**
 * The trace calls of the item classes, forwarded to the Compose runtime's public functions.
 */
internal object ComposerKt {
    /**
     * Each call passes its arguments unchanged to the runtime function of the same name.
     */
    fun isTraceInProgress(): Boolean = androidx.compose.runtime.isTraceInProgress()

    fun traceEventStart(key: Int, dirty1: Int, dirty2: Int, info: String) =
        androidx.compose.runtime.traceEventStart(key, dirty1, dirty2, info)

    fun traceEventEnd() = androidx.compose.runtime.traceEventEnd()
}
