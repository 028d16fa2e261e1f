/*
 * Starts a preview of one track from its uri, effective start offset and name.
 */
package kr.dalrafen.randombell.ui

import kr.dalrafen.randombell.model.Track

internal class PreviewTrackAction(
    private val vm: AppViewModel,
    private val track: Track,
) : () -> Unit {
    override fun invoke() = vm.previewTrack(track.uri, track.effectiveStartMs(), track.name)
}
