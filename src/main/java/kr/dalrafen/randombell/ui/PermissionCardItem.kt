/*
 * Renders the permission card as one lazy-list item from the current UI state. The write-settings
 * and battery callbacks call the view model with the captured context, while the permission
 * callback launches a request for the single permission string it receives.
 */
package kr.dalrafen.randombell.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PermissionCardItem(
    private val state: State<UiState>,
    private val vm: AppViewModel,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        PermissionCard(
            state = state.value,
            onOpenWriteSettings = OpenWriteSettingsAction(vm, context),
            onRequestPermission = RequestPermissionAction(permissionLauncher),
            onRequestBattery = RequestBatteryAction(vm, context),
        )
    }
}
