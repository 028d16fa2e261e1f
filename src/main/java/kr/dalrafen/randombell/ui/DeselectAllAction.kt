/*
 * Callback that calls the view model's selectAll with false.
 */
package kr.dalrafen.randombell.ui

internal class DeselectAllAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.selectAll(false)
}
