package kr.dalrafen.randombell.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

/**
 * The folder-card `item` of the main body's `LazyColumn`. The current [UiState] is read through
 * [uiState] and passed to [FolderCard] together with [MainScreenFolderCardPickFolder]
 * and [MainScreenFolderCardRescan].
 */
internal class MainScreenFolderItem(
    private val vm: AppViewModel,
    private val uiState: State<UiState>,
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // This is the standard skip check: no forced recomposition, an unchanged LazyItemScope,
        // and a composer that is skipping.
        if (changed and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-317160824, changed, -1, "kr.dalrafen.randombell.ui.MainScreen.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:205)")
        }
        // The UiState is read here, so a state change recomposes only this item.
        FolderCard(uiState.value, MainScreenFolderCardPickFolder(folderPicker), MainScreenFolderCardRescan(vm))
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }

}
