package com.lorrotra.assistant.device

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Alarm broadcast receiver: handles `com.lorrotra.assistant.ALARM_FIRE` and `com.lorrotra.assistant.ALARM_STOP`.
 *
 *  - **Session online (sessionConnected)**: the server-side digital human announces the alarm; no local ringing.
 *  - **Offline**: ring locally via [AlarmPlayer] + notification.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.lorrotra.assistant.ALARM_FIRE" -> fire(context, intent)
            ACTION_STOP -> {
                AlarmPlayer.stop(context)
                AlarmPlayer.dismissNotification(context)
            }
        }
    }

    private fun fire(context: Context, intent: Intent) {
        // Missing id or time becomes an empty string. Any repeat value other than "daily" is
        // handled as a one-shot.
        val alarmId = intent.getStringExtra("id").orEmpty()
        val time = intent.getStringExtra("time").orEmpty()
        val label = intent.getStringExtra("label") ?: "闹钟"
        val repeat = intent.getStringExtra("repeat") ?: "once"
        Log.i(
            TAG,
            "闹钟到点 id=$alarmId time=$time label=$label repeat=$repeat connected=${AlarmRuntime.sessionConnected}"
        )

        // Stored alarms are updated before the online check, so this runs whether or not the alarm
        // rings locally.
        if (repeat == "daily") {
            // Daily alarms are re-registered from the stored list.
            AlarmScheduler.rescheduleFromDisk(context)
        } else {
            // A fired one-shot alarm is removed; when offline, an ack is queued for later.
            AlarmScheduler.removeOne(context, alarmId)
            if (!AlarmRuntime.sessionConnected) {
                // An ack is queued only when the session is offline.
                AlarmScheduler.addPendingAck(context, alarmId)
            }
        }

        // When online, nothing is played or shown here.
        if (AlarmRuntime.sessionConnected) {
            // Session online: the server-side digital human announces it; don't ring locally.
            Log.i(TAG, "会话在线，交给服务端数字人喊话，本地不响铃")
            return
        }

        // Offline — ring locally + high-priority notification
        AlarmPlayer.ring(context, time, label)
        AlarmPlayer.notify(context, time, label)
    }

    companion object {
        private const val TAG = "AlarmReceiver"
        const val ACTION_STOP = "com.lorrotra.assistant.ALARM_STOP"

        /**
         * The fixed action and request code 9001 give one shared PendingIntent, which the
         * notification's stop button uses.
         */
        fun stopIntent(context: Context): PendingIntent {
            val i = Intent(context, AlarmReceiver::class.java).setAction(ACTION_STOP)
            return PendingIntent.getBroadcast(
                context, 9001, i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }
}
