/*
 * Stops the preview through the view model, then writes this callback's track into the shared
 * offsetTarget mutable state.
 */
package kr.dalrafen.randombell.ui

import androidx.compose.runtime.MutableState
import kr.dalrafen.randombell.model.Track

internal class StopPreviewAction(
    private val vm: AppViewModel,
    private val track: Track,
    private val offsetTarget: MutableState<Track?>,
) : () -> Unit {
    override fun invoke() {
        vm.stopPreview()
        offsetTarget.value = track
    }
}
