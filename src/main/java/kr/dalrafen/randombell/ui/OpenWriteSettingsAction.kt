/*
 * Callback that hands its captured context to the view model's openWriteSettings.
 */
package kr.dalrafen.randombell.ui

import android.content.Context

internal class OpenWriteSettingsAction(
    private val vm: AppViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() = vm.openWriteSettings(context)
}
