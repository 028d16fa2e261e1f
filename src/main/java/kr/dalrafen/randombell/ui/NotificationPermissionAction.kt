/*
 * Wraps a permission-request callback as a no-argument action requesting the notification-posting
 * permission.
 */
package kr.dalrafen.randombell.ui

import android.Manifest

internal class NotificationPermissionAction(
    private val onRequestPermission: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onRequestPermission(Manifest.permission.POST_NOTIFICATIONS)
    }
}
