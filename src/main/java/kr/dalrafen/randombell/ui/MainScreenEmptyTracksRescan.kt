package kr.dalrafen.randombell.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The empty-tracks card's `onRescan` callback: a bound function reference to
 * [AppViewModel.rescan].
 */
internal class MainScreenEmptyTracksRescan(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "rescan", "rescan()V", 0),
    Function0<Unit> {
    /**
     * The receiver is cast on every call, so a receiver of another type fails here, not at
     * construction.
     */
    override fun invoke() {
        (receiver as AppViewModel).rescan()
    }
}
