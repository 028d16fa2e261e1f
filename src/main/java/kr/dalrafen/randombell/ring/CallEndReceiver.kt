/*
 * Reacts to phone-state broadcasts. When the state is idle and auto mode is stored as on, it
 * rotates the ringtone through RotationEngine on a background coroutine. If that works, it posts a
 * low-importance notification naming the new track.
 */
package kr.dalrafen.randombell.ring

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.dalrafen.randombell.R
import kr.dalrafen.randombell.model.Store

/** 자동 모드: 통화가 끝나면(IDLE) 벨소리를 무작위로 바꾸고 알림으로 알려 준다. */
class CallEndReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Ringing, off-hook and broadcasts with no state are ignored, so only an idle state leads
        // to a change.
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != TelephonyManager.EXTRA_STATE_IDLE) return
        val app = context.applicationContext
        if (!Store.get(app).load().autoEnabled) return
        // goAsync keeps the broadcast alive after onReceive returns; finish in the finally block
        // releases it even when rotate throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = RotationEngine.rotate(app)
                if (result.ok) notifyChanged(app, result.trackName.orEmpty())
            } finally {
                pending.finish()
            }
        }
    }

    private fun notifyChanged(context: Context, trackName: String) {
        val manager = NotificationManagerCompat.from(context)
        // Below Android 13 posting needs no runtime permission. From 13 on POST_NOTIFICATIONS must
        // be granted, and nothing is posted while the user has turned the app's notifications off.
        val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (!allowed || !manager.areNotificationsEnabled()) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "벨소리 변경", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_note)
            .setContentTitle("벨소리를 바꿨습니다")
            .setContentText(trackName)
            .setAutoCancel(true)
            .build()
        // A fixed id replaces the previous notification rather than adding one per change.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "rotation"
        private const val NOTIFICATION_ID = 1
    }
}
