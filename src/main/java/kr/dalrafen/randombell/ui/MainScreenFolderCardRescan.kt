package kr.dalrafen.randombell.ui

import kotlin.jvm.internal.Lambda

/**
 * The folder card's `onRescan` callback: a bound function reference to [AppViewModel.rescan].
 */
internal class MainScreenFolderCardRescan(
    private val vm: AppViewModel,
) : Lambda<Unit>(0),
    Function0<Unit> {
    /**
     * Delegates to rescan on the bound view model.
     */
    override fun invoke() {
        vm.rescan()
    }
}
