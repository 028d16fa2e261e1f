/*
 * Mirrors a slider position into the offset text as the nearest integer, so 12.5f becomes "13".
 */
package kr.dalrafen.randombell.ui

import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

internal class OffsetSliderUpdate(
    private val text: MutableState<String>,
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        text.value = f.roundToInt().toString()
    }
}
