package kr.dalrafen.randombell.ui

import kotlin.jvm.internal.Lambda

/**
 * Bound function reference to [AppViewModel.prepare], used by `MainScreen`.
 */
internal class MainScreenPrepare(
    private val receiver: Any?,
) : Lambda<Unit>(0),
    Function0<Unit> {
    /**
     * Casts the bound receiver, so it throws if the receiver is not an AppViewModel.
     */
    override fun invoke() {
        (receiver as AppViewModel).prepare()
    }
}
