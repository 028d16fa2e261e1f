package kr.dalrafen.randombell.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * The "empty tracks" `item` of the main body's `LazyColumn`, rendering [EmptyTracksCard]. Both
 * callbacks are created anew on every invocation.
 */
internal class MainScreenEmptyTracksItem(
    private val vm: AppViewModel,
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skipping needs both a non-forced pass with an unchanged item scope and a composer that
        // allows it.
        if (changed and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-409031466, changed, -1, "kr.dalrafen.randombell.ui.MainScreen.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:248)")
        }
        // Both callbacks are new instances each run; EmptyTracksCard decides on its
        // own whether their arguments changed.
        EmptyTracksCard(onRescan = MainScreenEmptyTracksRescan(vm), onPickFolder = MainScreenEmptyTracksPickFolder(folderPicker))
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }

}
