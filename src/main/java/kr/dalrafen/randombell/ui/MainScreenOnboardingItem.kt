package kr.dalrafen.randombell.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * The onboarding `item` of the main body's `LazyColumn`. It renders [OnboardingCard], whose
 * `onPickFolder` goes through [MainScreenOnboardingPickFolder].
 */
internal class MainScreenOnboardingItem(
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped only when no recomposition is forced, the item scope is unchanged
        // and the composer permits skipping.
        if (changed and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-46696111, changed, -1, "kr.dalrafen.randombell.ui.MainScreen.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:202)")
        }
        // A new callback wraps the same launcher on each run, and OnboardingCard compares it
        // itself.
        OnboardingCard(onPickFolder = MainScreenOnboardingPickFolder(folderPicker))
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }

}
