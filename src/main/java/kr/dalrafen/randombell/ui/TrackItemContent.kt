/*
 * Renders one lazy-list row for the track at a given index and wires its toggle, preview and
 * offset actions to the view model. The offset click goes through StopPreviewAction, which also
 * gets the shared offset target.
 */
package kr.dalrafen.randombell.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kr.dalrafen.randombell.model.Track

class TrackItemContent(
    private val items: List<Track>,
    private val vm: AppViewModel,
    private val offsetTarget: MutableState<Track?>,
) {
    @androidx.compose.runtime.Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from a lazy column whose count is taken from this same list, so it stays
        // in range.
        val track = items[index]
        TrackRow(
            track = track,
            onToggle = ToggleTrackSelectAction(vm, track),
            onPreview = PreviewTrackAction(vm, track),
            onOffsetClick = StopPreviewAction(vm, track, offsetTarget),
        )
    }
}
