package kr.dalrafen.randombell.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kr.dalrafen.randombell.model.Track

private class MainScreenListContent(
    private val state: State<UiState>,
    private val folderPicker: androidx.activity.compose.ManagedActivityResultLauncher<Uri?, Uri?>,
    private val vm: AppViewModel,
    private val permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val context: Context,
    private val offsetTarget: MutableState<Track?>,
) : LazyListScope.() -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Without a folder only the picker and hint are shown, and nothing else is built.
        if (!state.value.hasFolder) {
            lazyColumn.item {
                FolderPickerItem(folderPicker)
            }
            lazyColumn.item {
                NoFolderHintItem()
            }
            return
        }
        // While scanning, the track list and controls are hidden so a partial result is never
        // listed.
        if (state.value.scanning) {
            lazyColumn.item {
                ScanningItem(vm, state, folderPicker)
            }
            lazyColumn.item {
                ScanProgressItem(state)
            }
            return
        }
        lazyColumn.item {
            EmptyFolderItem(vm, state, folderPicker)
        }
        lazyColumn.item {
            PermissionItem(vm, state, permissionLauncher)
        }
        // The setup row appears only when needsSetup says so, between permission and controls.
        if (needsSetup(state.value)) {
            lazyColumn.item {
                SetupItem(state, vm, context, permissionLauncher)
            }
        }
        lazyColumn.item {
            ControlsItem(state, vm)
        }
        val tracks = state.value.tracks
        // Keys are track ids, so ids must be unique within the list or the lazy column will throw
        // on duplicates.
        lazyColumn.items(
            count = tracks.size,
            key = { index -> tracks[index].id },
            contentType = { null },
            itemContent = TrackItemContent(tracks, vm, offsetTarget),
        )
        // Tracks are emitted before this check, so an empty list adds zero rows and then only the
        // empty hint, with no footer.
        if (state.value.tracks.isEmpty()) {
            lazyColumn.item {
                EmptyTracksItem(vm, folderPicker)
            }
            return
        }
        lazyColumn.item {
            TrackListFooterItem()
        }
    }
}
