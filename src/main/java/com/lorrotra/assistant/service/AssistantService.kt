/*
 * Runs as a microphone-type foreground service. Each start command creates the notification
 * channel, builds an ongoing notification that reopens MainActivity, and calls startForeground.
 * The companion's start and stop are the way in and out; onBind returns null, so nothing binds to
 * it.
 */
package com.lorrotra.assistant.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.lorrotra.assistant.MainActivity

/**
 * 前台服务：会话进行时挂一条常驻通知（麦克风类型），让应用退到后台后通话/唤醒词仍能收音。
 * 会话本身由 AidoSession 管，这里只负责保活。
 */
class AssistantService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not duplicate it, so repeating this on every
        // start command is harmless.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "后台通话", NotificationManager.IMPORTANCE_LOW).apply {
                description = "AIDO 智伴在后台保持通话"
                setShowBadge(false)
            }
        )
        // The flags bring an existing MainActivity to the front instead of stacking a new one;
        // FLAG_UPDATE_CURRENT reuses the same pending intent under request code 9003.
        val openIntent = PendingIntent.getActivity(
            this, 9003,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("AIDO 智伴")
            .setContentText("正在后台陪你聊天，点一下回到通话")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .build()
        // The three-argument startForeground with a service type exists only from Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
        // 会话不随服务重建，被系统杀掉后不再拉起。
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "aido_service"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            // startForegroundService obliges the service to call startForeground soon after, which
            // onStartCommand does on every start.
            context.startForegroundService(Intent(context, AssistantService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AssistantService::class.java))
        }
    }
}
