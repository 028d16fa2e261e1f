/*
 * Click action that resets the shared offset text to "0" rather than clearing it.
 */
package kr.dalrafen.randombell.ui

import androidx.compose.runtime.MutableState

internal class OffsetResetAction(
    private val text: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        text.value = "0"
    }
}
