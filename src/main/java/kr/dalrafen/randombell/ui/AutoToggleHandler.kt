/*
 * Adapts toggleAuto into a (Boolean) -> Unit callback, passing it the captured launcher, view
 * model and state along with each new on value.
 */
package kr.dalrafen.randombell.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State

internal class AutoToggleHandler(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val vm: AppViewModel,
    private val state: State<UiState>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) = toggleAuto(permissionLauncher, vm, state, on)
}
