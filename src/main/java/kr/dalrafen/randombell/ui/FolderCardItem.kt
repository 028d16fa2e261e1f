/*
 * Renders the folder card as one lazy-list item from the current UI state; picking a folder goes
 * through the folder picker launcher, while rescanning calls into the view model.
 */
package kr.dalrafen.randombell.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class FolderCardItem(
    private val vm: AppViewModel,
    private val state: State<UiState>,
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        FolderCard(
            state = state.value,
            onPickFolder = MainScreenFolderCardPickFolder(folderPicker),
            onRescan = MainScreenFolderCardRescan(vm),
        )
    }
}
