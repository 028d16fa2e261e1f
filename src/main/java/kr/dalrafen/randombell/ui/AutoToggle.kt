package kr.dalrafen.randombell.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State

/**
 * Turns auto mode on or off. Turning it on first asks for the permissions that the call trigger
 * and its notification need, when they are not granted yet.
 */
internal fun toggleAuto(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    vm: AppViewModel,
    state: State<UiState>,
    on: Boolean,
) {
    if (on) {
        val missing = buildList {
            if (!state.value.phoneGranted) add(Manifest.permission.READ_PHONE_STATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !state.value.notificationsGranted) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // The request is only launched. setAuto below runs right away, whatever the user answers.
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }
    vm.setAuto(on)
}
