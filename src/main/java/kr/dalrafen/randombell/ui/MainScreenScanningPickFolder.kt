package kr.dalrafen.randombell.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlin.jvm.internal.Lambda

/**
 * A folder-pick callback of the main body's `LazyColumn`: launches the folder picker with no
 * initial location.
 */
internal class MainScreenScanningPickFolder(
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Null is the launcher input, so the picker opens with no suggested location.
        folderPicker.launch(null)
    }
}
