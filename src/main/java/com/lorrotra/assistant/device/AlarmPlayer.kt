/*
 * Rings an alarm locally with a looping MediaPlayer and a repeating vibration, and shows a
 * high-priority notification whose action sends AlarmReceiver's stop broadcast. The player, the
 * vibrator and the pending auto-stop live in this singleton, so ring() first calls stop() to tear
 * down anything still running. A main-looper Handler runs stop and dismissal after RING_MS, and
 * stop() cancels that timer so an old timer cannot cut a newer ring short. notify() and
 * dismissNotification() share one fixed notification ID, so a new alarm replaces the earlier
 * notification.
 */
package com.lorrotra.assistant.device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import com.lorrotra.assistant.MainActivity

/**
 * 离线闹钟本地响铃：MediaPlayer 循环播放系统闹钟音/铃声 + 震动，另有高优先级通知。
 *
 * 由 [AlarmReceiver] 在会话离线时调用。
 * 90 秒自动停，也可通过通知的「停止」按钮停止。
 */
object AlarmPlayer {
    private const val TAG = "AlarmPlayer"
    private const val CHANNEL_ID = "aido_alarm"
    private const val NOTIFICATION_ID = 2001
    /**
     * 90 000 ms, or 90 seconds of ringing before the auto-stop runs.
     */
    private const val RING_MS = 90_000L

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var autoStop: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    fun ring(context: Context, time: String, label: String) {
        stop(context) // 先清掉旧的（重复触发/覆盖）
        // The application context is kept so that the long-lived singleton and the delayed
        // runnable hold no receiver or Activity context.
        val app = context.applicationContext

        // 铃声：优先系统闹钟铃声，其次系统默认铃声；都没有就只震动+通知。
        try {
            // If neither the alarm nor the ringtone default exists, player stays null and only
            // vibration and the notification remain.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            if (uri != null) {
                player = MediaPlayer()
                player?.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    setDataSource(app, uri)
                    isLooping = true
                    // prepare() is synchronous. Any failure in setup releases the player and leaves
                    // it null, so stop() has nothing to release.
                    prepare()
                    start()
                }
            } else {
                Log.w(TAG, "系统没有可用的闹钟/铃声资源，只震动+通知")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "闹钟铃声播放失败", t)
            player?.release()
            player = null
        }

        // 震动：循环脉冲
        try {
            val v = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vibrator = v
            // With timings 0, 800, 600 and repeat index 0, it vibrates 800 ms, pauses 600 ms, and
            // loops that 1400 ms cycle until cancel().
            v?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0))
        } catch (t: Throwable) { Log.w(TAG, "震动失败", t) }

        // 自动停
        autoStop = Runnable { stop(app); dismissNotification(app) }
        handler.postDelayed(autoStop!!, RING_MS)
    }

    fun stop(context: Context) {
        autoStop?.let { handler.removeCallbacks(it) }
        autoStop = null
        try {
            player?.let { if (it.isPlaying) it.stop(); it.release() }
        } catch (t: Throwable) { Log.w(TAG, "停止铃声异常", t) }
        // The field is nulled even when stop or release throws, so the next ring starts clean.
        player = null
        try { vibrator?.cancel() } catch (_: Throwable) {}
        vibrator = null
    }

    fun notify(context: Context, time: String, label: String) {
        val app = context.applicationContext
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Sound and vibration are off on the channel because MediaPlayer and Vibrator already
        // provide them.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "闹钟", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "到点提醒（离线兜底）"
                setSound(null, null) // 声音由 MediaPlayer 出，通道不发声
                enableVibration(false)
                setShowBadge(true)
            }
        )
        // Tapping reopens MainActivity; NEW_TASK is needed because this may start from a receiver
        // context.
        val openIntent = PendingIntent.getActivity(
            app, 9002,
            Intent(app, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        @Suppress("DEPRECATION")
        val n = Notification.Builder(app, CHANNEL_ID)
            .setContentTitle("$label · $time")
            .setContentText("点一下打开 AIDO 智伴")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setCategory(Notification.CATEGORY_ALARM)
            .setPriority(Notification.PRIORITY_MAX)
            .setAutoCancel(true)
            .setContentIntent(openIntent)
            .addAction(
                Notification.Action.Builder(
                    null, "停止",
                    AlarmReceiver.stopIntent(app)
                ).build()
            )
            .build()
        // A posting failure is only logged, so it cannot undo the ringing that ring() already
        // started.
        try { nm.notify(NOTIFICATION_ID, n) } catch (t: Throwable) { Log.w(TAG, "闹钟通知失败", t) }
    }

    fun dismissNotification(context: Context) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm?.cancel(NOTIFICATION_ID)
        } catch (_: Throwable) {}
    }
}
