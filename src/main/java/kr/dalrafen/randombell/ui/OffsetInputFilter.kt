/*
 * Stores edited offset text only when it is at most six digits; empty input passes, other edits
 * are dropped.
 */
package kr.dalrafen.randombell.ui

import androidx.compose.runtime.MutableState

internal class OffsetInputFilter(
    private val text: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 6) {
            val digitsOk = value.all { it.isDigit() }
            if (digitsOk) text.value = value
        }
    }
}
