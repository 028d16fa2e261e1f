package kr.dalrafen.randombell.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlin.jvm.internal.Lambda

/**
 * The empty-tracks card's `onPickFolder` callback: launches the folder picker with no initial
 * location.
 */
internal class MainScreenEmptyTracksPickFolder(
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Passing null leaves the picker's starting location to the system.
        folderPicker.launch(null)
    }
}
