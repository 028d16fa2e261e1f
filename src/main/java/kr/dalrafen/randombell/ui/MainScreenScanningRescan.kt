package kr.dalrafen.randombell.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A rescan callback of the main body's `LazyColumn`: a bound function reference to
 * [AppViewModel.rescan].
 */
internal class MainScreenScanningRescan(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "rescan", "rescan()V", 0),
    Function0<Unit> {
    /**
     * Invokes rescan on the bound receiver, cast on each call, so a wrong receiver type fails at
     * click time.
     */
    override fun invoke() {
        (receiver as AppViewModel).rescan()
    }
}
