package kr.dalrafen.randombell.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The top bar's refresh button: scans the folder again. */
internal class MainScreenRefreshClick(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.rescan()
}

/** Opens the overflow menu, or closes it when it is open. */
internal class MainScreenToggleMenu(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuOpen.value = !menuOpen.value
    }
}

/** Closes the overflow menu. */
internal class MainScreenDismissMenu(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
    }
}

/** The overflow menu's entries; each one closes the menu first. */
@Composable
internal fun MainScreenMenuContent(
    picker: ManagedActivityResultLauncher<Uri?, Uri?>,
    menuOpen: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
) {
    // Each entry clears menuOpen before acting, so the menu is gone when the picker or a dialog
    // opens. Passing null gives the tree picker no starting folder.
    DropdownMenuItem(text = { Text("폴더 다시 고르기") }, onClick = {
        menuOpen.value = false
        picker.launch(null)
    })
    // Nothing is deleted here. The flag only opens the confirm dialog, which does the delete.
    DropdownMenuItem(text = { Text("만든 벨소리 모두 지우기") }, onClick = {
        menuOpen.value = false
        confirmDelete.value = true
    })
    // Help is shown by the dialog in MainScreen while this flag is true.
    DropdownMenuItem(text = { Text("도움말") }, onClick = {
        menuOpen.value = false
        helpOpen.value = true
    })
}
