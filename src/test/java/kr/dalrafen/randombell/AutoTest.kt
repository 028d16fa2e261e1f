/*
 * Tests the automatic switch. Turning the switch on asks for the phone-state permission and stores
 * `autoEnabled`. An ended call, sent as an idle phone-state broadcast, changes the ringtone and
 * posts a notification only once `autoEnabled` is stored as true. `needsSetup` is true when any
 * one of its five flags is off. Tapping the write-settings row opens the system screen for this
 * package.
 */
package kr.dalrafen.randombell

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kr.dalrafen.randombell.ui.UiState
import kr.dalrafen.randombell.ui.needsSetup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AutoTest : AppTest() {

    /**
     * This is null until the app has set a ringtone, which is how the first part of the rotation
     * test detects that nothing happened.
     */
    private fun ringtone() = Settings.System.getString(context.contentResolver, Settings.System.RINGTONE)

    /**
     * Lists every notification the app has posted in this test.
     */
    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Simulates a call ending by broadcasting the idle phone state, then idles the main looper so
     * the app's receiver runs before the assertions.
     */
    private fun callEnded() {
        context.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun switchingAutoOnAsksForThePhonePermissionAndStoresIt() {
        storePrepared(audio("a.m4a"))
        val scenario = launch()
        // `onNode` requires exactly one match, so the screen must show a single switch.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        scenario.onActivity {
            // The click only starts the permission request; the test never answers it, yet the
            // setting is still expected to be stored.
            val requested = shadowOf(it).lastRequestedPermission.requestedPermissions
            assertTrue(Manifest.permission.READ_PHONE_STATE in requested)
        }
        // `autoEnabled` is written asynchronously, so the test polls the store instead of checking
        // it once.
        waitFor { store().load().autoEnabled }
    }

    @Test
    fun anEndedCallRotatesAndNotifiesOnlyInAutoMode() {
        // Both permissions are granted up front, so the only thing that decides the outcome is
        // whether auto mode is on.
        allowWriteSettings(true)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (a, b) = storePrepared(audio("a.m4a"), audio("b.m4a"))
        // Auto mode is still off here, so this broadcast must leave the ringtone unset and post no
        // notification.
        callEnded()
        assertNull(ringtone())
        assertTrue(notifications().isEmpty())

        // Auto mode is switched on directly in the store, without going through the UI.
        store().update { it.copy(autoEnabled = true) }
        callEnded()
        // The rotation finishes in the background, so the test waits for the notification before
        // reading the ringtone.
        waitFor { notifications().isNotEmpty() }
        assertTrue(ringtone() in listOf(a.clipUri, b.clipUri))
        val extras = notifications().single().extras
        // `single` picks the track whose clip became the ringtone. The notification text must be
        // that track's name.
        val picked = listOf(a, b).single { it.clipUri == ringtone() }
        assertEquals(picked.name, extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The switch time is recorded as a positive value once a rotation has happened.
        assertTrue(store().load().lastSwitchAt > 0)
    }

    @Test
    fun setupIsNeededWhileAnyPermissionIsMissing() {
        // With all five flags true no setup is needed; each line below turns exactly one of them
        // off.
        val all = UiState(canWriteSettings = true, phoneGranted = true, notificationsGranted = true, storageGranted = true, batteryIgnored = true)
        assertFalse(needsSetup(all))
        assertTrue(needsSetup(all.copy(canWriteSettings = false)))
        assertTrue(needsSetup(all.copy(phoneGranted = false)))
        assertTrue(needsSetup(all.copy(notificationsGranted = false)))
        assertTrue(needsSetup(all.copy(storageGranted = false)))
        assertTrue(needsSetup(all.copy(batteryIgnored = false)))
    }

    @Test
    fun tappingTheWriteSettingsRowOpensTheSettingsScreenForThisApp() {
        // The permission is denied, so setup is still needed when the screen opens.
        allowWriteSettings(false)
        storePrepared(audio("a.m4a"))
        val scenario = launch()
        compose.onNodeWithText("시스템 설정 변경 (벨소리 지정)").performClick()
        scenario.onActivity {
            // `nextStartedActivity` returns the intent the tap started, which must target this
            // package's write-settings page.
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.action)
            assertEquals(Uri.parse("package:kr.dalrafen.randombell"), intent.data)
        }
    }
}
