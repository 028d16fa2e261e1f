/*
 * Callback that toggles one track's selection, identifying it to the view model by its uri.
 */
package kr.dalrafen.randombell.ui

import kr.dalrafen.randombell.model.Track

internal class ToggleTrackSelectAction(
    private val vm: AppViewModel,
    private val track: Track,
) : () -> Unit {
    override fun invoke() = vm.toggleSelect(track.uri)
}
