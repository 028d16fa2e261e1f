package kr.dalrafen.randombell.ui

import kotlin.jvm.internal.Lambda

/**
 * The empty-tracks card's `onRescan` callback: a bound function reference to
 * [AppViewModel.rescan].
 */
internal class MainScreenEmptyTracksRescan(
    private val receiver: Any?,
) : Lambda<Unit>(0),
    Function0<Unit> {
    /**
     * The receiver is cast on every call, so a receiver of another type fails here, not at
     * construction.
     */
    override fun invoke() {
        (receiver as AppViewModel).rescan()
    }
}
