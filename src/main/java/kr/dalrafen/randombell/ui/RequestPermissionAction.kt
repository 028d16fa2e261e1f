/*
 * Takes one permission name and launches the multi-permission request launcher with a one-element
 * array holding it.
 */
package kr.dalrafen.randombell.ui

import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestPermissionAction(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : (String) -> Unit {
    override fun invoke(permission: String) = permissionLauncher.launch(arrayOf(permission))
}
