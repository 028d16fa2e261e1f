/*
 * Renders the auto card as one lazy-list item, wiring its toggle, rotate and preview callbacks to
 * view-model actions.
 */
package kr.dalrafen.randombell.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class AutoCardItem(
    private val vm: AppViewModel,
    private val state: State<UiState>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // Reading state.value here makes this item recompose whenever the UI state changes.
        AutoCard(
            state = state.value,
            onToggleAuto = AutoToggleHandler(permissionLauncher, vm, state),
            onRotateNow = RotateNowAction(vm),
            onPreviewRandom = PreviewRandomAction(vm),
        )
    }
}
