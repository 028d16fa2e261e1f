package kr.dalrafen.randombell.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlin.jvm.internal.Lambda

/**
 * The onboarding card's `onPickFolder` callback: launches the folder picker with no initial
 * location.
 */
internal class MainScreenOnboardingPickFolder(
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // A null input means the picker opens without a suggested starting folder.
        folderPicker.launch(null)
    }
}
