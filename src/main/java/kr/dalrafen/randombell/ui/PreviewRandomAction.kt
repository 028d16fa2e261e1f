/*
 * Zero-argument callback that forwards to the view model's previewRandom.
 */
package kr.dalrafen.randombell.ui

internal class PreviewRandomAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.previewRandom()
}
