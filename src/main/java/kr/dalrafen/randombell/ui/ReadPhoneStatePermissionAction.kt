/*
 * Wraps a permission-request callback as a no-argument action requesting the phone-state read
 * permission.
 */
package kr.dalrafen.randombell.ui

import android.Manifest

internal class ReadPhoneStatePermissionAction(
    private val onRequestPermission: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onRequestPermission(Manifest.permission.READ_PHONE_STATE)
    }
}
