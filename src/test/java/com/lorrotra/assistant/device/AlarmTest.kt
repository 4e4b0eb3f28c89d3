/*
 * Checks that alarms sent by the server in its alarm_sync answer get armed on AlarmManager, and
 * what happens when one fires. Each test connects with a set of alarms, then fires one through
 * ShadowAlarmManager and checks the player, vibrator and notification. The player is caught by a
 * ShadowMediaPlayer create listener that fire installs, so it stays null when nothing rings. armed
 * finds a scheduled alarm by the "id" extra saved in its PendingIntent. Offline firing must come
 * after AidoSession.disconnect, and the ack only shows up on the next connect.
 */
package com.lorrotra.assistant.device

import android.app.AlarmManager
import android.app.NotificationManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import com.lorrotra.assistant.TestHost
import com.lorrotra.assistant.session.AidoSession
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.util.Calendar

/** Job "Alarms": the server's alarm_sync arms them; one fired offline rings, online it is left to the server. */
@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    /**
     * These are getters, so each use reads the current TestHost.app and the system services that
     * belong to it.
     */
    private val app get() = TestHost.app
    private val am get() = app.getSystemService(AlarmManager::class.java)
    private val vibrator get() = app.getSystemService(Vibrator::class.java)
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Set only by the create listener in fire; the online test relies on it staying null when no
     * player is built.
     */
    private var player: MediaPlayer? = null

    @After fun tearDown() = TestHost.stop()

    /**
     * Keeps the scheduled alarms whose saved intent has this "id" extra; callers use single(), so
     * zero or two matches fail the test.
     */
    private fun armed(id: String) = shadowOf(am).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.getStringExtra("id") == id }

    /** Connects to the stand-in serving [alarms] and waits until the alarm_sync answer armed them all. */
    private fun connectWith(vararg alarms: String) {
        // The alarms go into the server's list after start and before connect, so the alarm_sync
        // answer already carries them.
        TestHost.start().alarms += alarms.map { JSONObject(it) }
        TestHost.connect()
        // Waits for the exact count, so it assumes nothing else is scheduled at that point.
        TestHost.until { shadowOf(am).scheduledAlarms.size == alarms.size }
    }

    private fun fire(id: String) {
        // Registers the default alarm ringtone as known media so the shadow player can load it,
        // and keeps the player the app creates.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), MediaInfo())
        shadowOf(am).fireAlarm(armed(id).single())
        // Runs the main-looper work the alarm receiver posted, so ringing has started before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun offlineAlarmRingsUntilStoppedAndIsAckedOnNextConnect() {
        connectWith("""{"id":"a1","time":"07:30","label":"起床","repeat":"once"}""", """{"id":"a2","time":"22:00","label":"吃药","repeat":"daily"}""")
        // no exact-alarm permission (the host's default): armed inexactly
        assertEquals(AlarmManager.RTC_WAKEUP, armed("a1").single().type)
        assertTrue(armed("a1").single().windowLengthMs != ShadowAlarmManager.WINDOW_EXACT)
        // Disconnecting first is what makes this an offline firing that rings.
        AidoSession.disconnect()

        fire("a1")
        assertTrue(player!!.isPlaying)
        assertTrue(shadowOf(vibrator).isVibrating)
        val n = shadowOf(nm).getNotification(2001)
        assertEquals("起床 · 07:30", n.extras.getString("android.title"))

        // Sends the notification's stop action; the idle that follows lets the player, vibrator
        // and notification be torn down.
        n.actions.single { it.title == "停止" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertFalse(shadowOf(vibrator).isVibrating)
        assertNull(shadowOf(nm).getNotification(2001))

        // the next connect sends the ack; the server's table, now without a2, cancels it
        TestHost.server.alarms.removeAt(1)
        // The reconnect sends alarm_ack with the id fired while offline, then syncs against the
        // server's shortened table.
        TestHost.connect()
        assertEquals("[\"a1\"]", TestHost.received("alarm_ack").getJSONArray("ids").toString())
        TestHost.until { armed("a2").isEmpty() }
    }

    @Test fun onlineAlarmStaysQuietAndDailyOneIsArmedForTheNextDay() {
        // an alarm for this minute: it fires now, so its next occurrence is tomorrow
        val today = Calendar.getInstance().apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val time = "%02d:%02d".format(today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE))
        // With exact alarms allowed, 180 expects an exact window rather than the inexact one the
        // first test gets.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        connectWith("""{"id":"d1","time":"$time","label":"晨练","repeat":"daily"}""")
        fire("d1")
        // No player was created at all, because an alarm fired while online is left to the server.
        assertNull(player)
        assertFalse(shadowOf(vibrator).isVibrating)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        today.add(Calendar.DAY_OF_YEAR, 1)
        assertEquals(today.timeInMillis, armed("d1").single().triggerAtMs)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, armed("d1").single().windowLengthMs)
    }
}
