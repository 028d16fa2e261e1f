package kr.dalrafen.randombell.ui

import kotlin.jvm.internal.Lambda

/**
 * A rescan callback of the main body's `LazyColumn`: a bound function reference to
 * [AppViewModel.rescan].
 */
internal class MainScreenScanningRescan(
    private val receiver: Any?,
) : Lambda<Unit>(0),
    Function0<Unit> {
    /**
     * Invokes rescan on the bound receiver, cast on each call, so a wrong receiver type fails at
     * click time.
     */
    override fun invoke() {
        (receiver as AppViewModel).rescan()
    }
}
