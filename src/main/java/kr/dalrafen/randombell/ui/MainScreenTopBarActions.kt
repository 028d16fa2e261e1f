package kr.dalrafen.randombell.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The topBar `actions` slot of `MainScreen`: an IconButton that is enabled only while a folder is
 * set and no scan is running, followed by a Box holding the overflow-menu button and its
 * DropdownMenu. The menu's open/dismiss callbacks are remembered once; the menu rows are built by
 * `MainScreenMenuContent`.
 */
internal class MainScreenTopBarActions(
    private val vm: AppViewModel,
    private val uiState: State<UiState>,
    private val menuOpenDelegate: MutableState<Boolean>,
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val confirmDeleteDelegate: MutableState<Boolean>,
    private val helpOpenDelegate: MutableState<Boolean>,
) {
    @Composable
    fun invoke(
        topAppBarScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Bit 0x01 of changed forces recomposition; 0x10 in the 0x50 bits says the scope argument
        // is known unchanged. Only then, and only if the composer allows skipping, is the whole
        // body skipped.
        if (changed and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-233607546, changed, -1, "kr.dalrafen.randombell.ui.MainScreen.<anonymous>.<anonymous> (MainScreen.kt:139)")
        }
        // The enabled flag reads uiState twice, so a change to either hasFolder or scanning
        // recomposes this call.
        IconButton(onClick = MainScreenRefreshClick(vm), enabled = uiState.value.hasFolder && !uiState.value.scanning) {
            Icon(Icons.Default.Refresh, contentDescription = "새로고침")
        }
        val menuOpen = menuOpenDelegate
        val picker = folderPicker
        val confirmDelete = confirmDeleteDelegate
        val helpOpen = helpOpenDelegate
        val modifier = Modifier
        val alignment = Alignment.TopStart
        val propagateMinConstraints = false
        Box(modifier, alignment, propagateMinConstraints) {
            // The toggle callback is made once and reused, keeping IconButton's onClick stable
            // across recompositions.
            IconButton(onClick = remember { MainScreenToggleMenu(menuOpen) }) {
                Icon(Icons.Default.MoreVert, contentDescription = "메뉴")
            }
            // Reading the delegate here ties DropdownMenu's expanded flag to menuOpen, so toggling it
            // recomposes this scope.
            val expanded = menuOpen.value
            // The dismiss callback is remembered the same way.
            DropdownMenu(expanded, remember { MainScreenDismissMenu(menuOpen) }) {
                MainScreenMenuContent(picker, menuOpen, confirmDelete, helpOpen)
            }
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }

}
