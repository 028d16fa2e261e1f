/*
 * Callback that calls the view model's selectAll with true.
 */
package kr.dalrafen.randombell.ui

internal class SelectAllAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.selectAll(true)
}
