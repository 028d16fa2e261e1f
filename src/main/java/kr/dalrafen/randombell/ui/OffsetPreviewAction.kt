/*
 * Click action that sends its captured start offset to the preview callback.
 */
package kr.dalrafen.randombell.ui

internal class OffsetPreviewAction(
    private val onPreview: (Long) -> Unit,
    private val startMs: Long,
) : () -> Unit {
    override fun invoke() {
        onPreview(startMs)
    }
}
