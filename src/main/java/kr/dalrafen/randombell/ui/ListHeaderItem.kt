/*
 * Renders the list header from the current UI state, with select-all and deselect-all callbacks
 * that both call selectAll on the view model.
 */
package kr.dalrafen.randombell.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ListHeaderItem(
    private val state: State<UiState>,
    private val vm: AppViewModel,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        ListHeader(
            state = state.value,
            onSelectAll = SelectAllAction(vm),
            onDeselectAll = DeselectAllAction(vm),
        )
    }
}
