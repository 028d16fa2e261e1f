package kr.dalrafen.randombell.ui

import kotlin.jvm.internal.Lambda

/**
 * Bound function reference to [AppViewModel.prepare], used by `MainScreen`.
 */
internal class MainScreenPrepare(
    private val vm: AppViewModel,
) : Lambda<Unit>(0),
    Function0<Unit> {
    /**
     * Calls prepare on the bound view model.
     */
    override fun invoke() {
        vm.prepare()
    }
}
