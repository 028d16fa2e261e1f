package kr.dalrafen.randombell.ui

/**
 * Passed as a dismiss handler that does nothing, so back or outside taps leave the dialog open.
 */
internal object PreparingDialogDismiss : () -> Unit {
    override fun invoke() {
        // The preparing dialog cannot be dismissed by the user
    }
}
