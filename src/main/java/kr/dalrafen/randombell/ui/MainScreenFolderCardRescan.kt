package kr.dalrafen.randombell.ui

import kotlin.jvm.internal.Lambda

/**
 * The folder card's `onRescan` callback: a bound function reference to [AppViewModel.rescan].
 */
internal class MainScreenFolderCardRescan(
    private val receiver: Any?,
) : Lambda<Unit>(0),
    Function0<Unit> {
    /**
     * Delegates to rescan on the bound receiver, which is cast to AppViewModel on each call.
     */
    override fun invoke() {
        (receiver as AppViewModel).rescan()
    }
}
