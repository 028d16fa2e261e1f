package kr.dalrafen.randombell.ui

import kotlin.jvm.internal.Lambda

/**
 * A rescan callback of the main body's `LazyColumn`: a bound function reference to
 * [AppViewModel.rescan].
 */
internal class MainScreenScanningRescan(
    private val vm: AppViewModel,
) : Lambda<Unit>(0),
    Function0<Unit> {
    /**
     * Invokes rescan on the bound view model, typed at construction, so no cast can fail at
     * click time.
     */
    override fun invoke() {
        vm.rescan()
    }
}
