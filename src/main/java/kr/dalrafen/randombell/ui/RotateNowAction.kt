/*
 * Zero-argument callback that forwards to the view model's rotateNow.
 */
package kr.dalrafen.randombell.ui

internal class RotateNowAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.rotateNow()
}
