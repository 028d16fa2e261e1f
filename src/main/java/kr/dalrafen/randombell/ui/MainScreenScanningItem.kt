/*
 * Draws the scanning card from the shared UI state, skipping its body when Compose reports nothing
 * to redo, and wraps the call in trace events while tracing runs.
 */
package kr.dalrafen.randombell.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

/**
 * The scanning `item` of the main body's `LazyColumn`, rendering [ScanningCard] with the current
 * [UiState] read through [uiState].
 */
internal class MainScreenScanningItem(
    private val uiState: State<UiState>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skipping keeps the card output from the last composition in place.
        if (changed and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1191430415, changed, -1, "kr.dalrafen.randombell.ui.MainScreen.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:206)")
        }
        // Reading value here subscribes this item to state changes, so an update recomposes it.
        ScanningCard(uiState.value)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }

}
