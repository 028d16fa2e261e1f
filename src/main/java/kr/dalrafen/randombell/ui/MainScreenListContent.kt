/*
 * Builds the main screen's lazy list from the current UiState in one of three layouts. With no
 * folder, it shows only onboarding and a hint. While scanning, it shows the folder row and a
 * scanning row. Otherwise it shows the folder and auto cards, an optional permission card, a
 * header, one row per track, and then either an empty-state row or a footer.
 */
package kr.dalrafen.randombell.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.State
import kr.dalrafen.randombell.model.Track

internal class MainScreenListContent(
    private val state: State<UiState>,
    private val folderPicker: androidx.activity.compose.ManagedActivityResultLauncher<Uri?, Uri?>,
    private val vm: AppViewModel,
    private val permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val context: Context,
    private val offsetTarget: MutableState<Track?>,
) {
    fun invoke(lazyColumn: LazyListScope) {
        // Returning early keeps the no-folder layout free of any folder, permission or track rows.
        if (!state.value.hasFolder) {
            lazyColumn.item {
                MainScreenOnboardingItem(folderPicker).invoke(this, currentComposer, 0)
            }
            lazyColumn.item {
                NoFolderHintItem()
            }
            return
        }
        // Returning here hides the track list while scanning, even if tracks are already in the
        // state.
        if (state.value.scanning) {
            lazyColumn.item {
                MainScreenFolderItem(vm, state, folderPicker).invoke(this, currentComposer, 0)
            }
            lazyColumn.item {
                MainScreenScanningItem(state).invoke(this, currentComposer, 0)
            }
            return
        }
        lazyColumn.item {
            FolderCardItem(vm, state, folderPicker).invoke(this)
        }
        lazyColumn.item {
            AutoCardItem(vm, state, permissionLauncher).invoke(this)
        }
        // The permission card appears only when needsSetup reports incomplete setup; otherwise the
        // header follows the auto card directly.
        if (needsSetup(state.value)) {
            lazyColumn.item {
                PermissionCardItem(state, vm, context, permissionLauncher).invoke(this)
            }
        }
        lazyColumn.item {
            ListHeaderItem(state, vm).invoke(this)
        }
        val tracks = state.value.tracks
        // Keys are track uris, so uris must be unique within the list or the lazy column will throw
        // on duplicates.
        lazyColumn.items(
            count = tracks.size,
            key = ItemKeyLambda(TrackUriSelector as (Any?) -> Any, tracks),
            contentType = ItemContentTypeLambda(DefaultContentType as (Any?) -> Any, tracks),
            itemContent = { index -> TrackItemContent(tracks, vm, offsetTarget).invoke(this, index) },
        )
        // This check comes after items(), which adds nothing for zero tracks, so an empty list
        // ends with folder, auto, optional permission, header and empty-state rows, and no footer.
        if (state.value.tracks.isEmpty()) {
            lazyColumn.item {
                MainScreenEmptyTracksItem(vm, folderPicker).invoke(this, currentComposer, 0)
            }
            return
        }
        lazyColumn.item {
            TrackListFooterItem()
        }
    }
}
