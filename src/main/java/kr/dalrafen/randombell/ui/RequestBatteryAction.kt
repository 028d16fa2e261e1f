/*
 * Callback that passes its captured context to requestIgnoreBatteryOptimizations on the view
 * model.
 */
package kr.dalrafen.randombell.ui

import android.content.Context

internal class RequestBatteryAction(
    private val vm: AppViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() = vm.requestIgnoreBatteryOptimizations(context)
}
