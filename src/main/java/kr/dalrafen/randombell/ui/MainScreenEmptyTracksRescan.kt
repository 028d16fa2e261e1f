package kr.dalrafen.randombell.ui

import kotlin.jvm.internal.Lambda

/**
 * The empty-tracks card's `onRescan` callback: a bound function reference to
 * [AppViewModel.rescan].
 */
internal class MainScreenEmptyTracksRescan(
    private val vm: AppViewModel,
) : Lambda<Unit>(0),
    Function0<Unit> {
    /**
     * The receiver is typed as AppViewModel, so a receiver of another type fails at
     * construction.
     */
    override fun invoke() {
        vm.rescan()
    }
}
