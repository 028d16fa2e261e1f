/*
 * Saves the captured start offset and then dismisses; onSave always runs before onDismiss.
 */
package kr.dalrafen.randombell.ui

internal class OffsetSaveAction(
    private val onSave: (Long) -> Unit,
    private val startMs: Long,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSave(startMs)
        onDismiss()
    }
}
