package kr.dalrafen.randombell.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference to [AppViewModel.prepare], used by `MainScreen`.
 */
internal class MainScreenPrepare(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "prepare", "prepare()V", 0),
    Function0<Unit> {
    /**
     * Casts the bound receiver, so it throws if the receiver is not an AppViewModel.
     */
    override fun invoke() {
        (receiver as AppViewModel).prepare()
    }
}
