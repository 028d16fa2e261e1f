/*
 * Adapts a no-argument toggle into a checkbox callback and ignores the new checked value.
 */
package kr.dalrafen.randombell.ui

internal class TrackToggleAction(
    private val onToggle: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onToggle()
    }
}
