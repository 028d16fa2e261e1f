package kr.dalrafen.randombell.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The folder card's `onRescan` callback: a bound function reference to [AppViewModel.rescan].
 */
internal class MainScreenFolderCardRescan(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "rescan", "rescan()V", 0),
    Function0<Unit> {
    /**
     * Delegates to rescan on the bound receiver, which is cast to AppViewModel on each call.
     */
    override fun invoke() {
        (receiver as AppViewModel).rescan()
    }
}
