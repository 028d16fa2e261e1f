/*
 * Wraps a permission-request callback as a no-argument action requesting the external-storage
 * write permission.
 */
package kr.dalrafen.randombell.ui

import android.Manifest

internal class StoragePermissionAction(
    private val onRequestPermission: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
