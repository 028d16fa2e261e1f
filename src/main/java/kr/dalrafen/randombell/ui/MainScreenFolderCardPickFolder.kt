package kr.dalrafen.randombell.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlin.jvm.internal.Lambda

/**
 * The folder card's `onPickFolder` callback: launches the folder picker with no initial location.
 */
internal class MainScreenFolderCardPickFolder(
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // The launch input is null, so no initial folder is suggested to the picker.
        folderPicker.launch(null)
    }
}
