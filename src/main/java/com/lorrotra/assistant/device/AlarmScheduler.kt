/*
 * Mirrors the server's alarm list into SharedPreferences (as a JSON array) and into AlarmManager.
 * sync replaces the stored list and cancels ids that were dropped. arm computes each item's next
 * local wall-clock time and registers a broadcast PendingIntent keyed by the id's hash.
 * rescheduleFromDisk and removeOne work from the stored list. A second JSON array collects ids to
 * acknowledge later; takePendingAcks reads it once and clears it.
 */
package com.lorrotra.assistant.device

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * 本地闹钟表：服务端 `alarm_sync` 下发的全量表存进 SharedPreferences（JSON），
 * 每条用 AlarmManager 在下一次到点时发 `com.lorrotra.assistant.ALARM_FIRE` 广播给 [AlarmReceiver]。
 * 离线响过的闹钟 id 记为待补发 ack，下次连上时由会话取走发给服务端。
 */
object AlarmScheduler {
    private const val TAG = "AlarmScheduler"
    private const val PREF = "aido_alarms"
    private const val KEY_ITEMS = "items"
    private const val KEY_ACKS = "pending_acks"
    private const val ACTION_FIRE = "com.lorrotra.assistant.ALARM_FIRE"

    /** [time] 为 24 小时制 "HH:mm"；[repeat] 为 "daily" 或 "once"。 */
    data class Item(val id: String, val time: String, val label: String, val repeat: String)

    /** 服务端全量表替换本地表：不在新表里的闹钟取消，其余按下一次到点重新登记。 */
    fun sync(context: Context, items: List<Item>) {
        /**
         * Only dropped ids are cancelled; kept ids are re-armed below, and FLAG_UPDATE_CURRENT
         * replaces their pending intent with the new fields.
         */
        val keep = items.map { it.id }.toSet()
        load(context).filter { it.id !in keep }.forEach { cancel(context, it.id) }
        save(context, items)
        /**
         * An item whose time does not parse is still saved, just not armed.
         */
        items.forEach { arm(context, it) }
        Log.i(TAG, "闹钟同步 ${items.size} 条")
    }

    /** 按存档重新登记全部闹钟（连上后、每日闹钟响过后）。 */
    fun rescheduleFromDisk(context: Context) {
        // Each stored item is armed again at its next occurrence, which moves a daily alarm to
        // tomorrow once today's time has passed.
        load(context).forEach { arm(context, it) }
    }

    /** 忘掉并取消一条（响过的一次性闹钟）。 */
    fun removeOne(context: Context, id: String) {
        save(context, load(context).filter { it.id != id })
        cancel(context, id)
    }

    fun addPendingAck(context: Context, id: String) {
        // Appends without checking, so the same id can be queued twice.
        val acks = JSONArray(prefs(context).getString(KEY_ACKS, "[]")).put(id)
        prefs(context).edit().putString(KEY_ACKS, acks.toString()).apply()
    }

    /** 取走待补发的 ack，取一次即清空。 */
    fun takePendingAcks(context: Context): List<String> {
        val acks = JSONArray(prefs(context).getString(KEY_ACKS, "[]"))
        // The key is removed after reading, so a second call returns an empty list.
        prefs(context).edit().remove(KEY_ACKS).apply()
        return (0 until acks.length()).map { acks.getString(it) }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun load(context: Context): List<Item> {
        // A missing key reads as an empty list; an entry missing any of the four fields makes
        // getString throw.
        val arr = JSONArray(prefs(context).getString(KEY_ITEMS, "[]"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Item(o.getString("id"), o.getString("time"), o.getString("label"), o.getString("repeat"))
        }
    }

    private fun save(context: Context, items: List<Item>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject().put("id", it.id).put("time", it.time).put("label", it.label).put("repeat", it.repeat))
        }
        prefs(context).edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    /** 同一 id 同一个 PendingIntent（请求码 = id.hashCode()），再登记即覆盖、取消即按它取消。 */
    private fun pendingIntent(context: Context, item: Item): PendingIntent {
        val app = context.applicationContext
        // The fields travel as extras, so the receiver gets the item without reading the store.
        val intent = Intent(app, AlarmReceiver::class.java).setAction(ACTION_FIRE)
            .putExtra("id", item.id).putExtra("time", item.time)
            .putExtra("label", item.label).putExtra("repeat", item.repeat)
        return PendingIntent.getBroadcast(
            app, item.id.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun arm(context: Context, item: Item) {
        val at = nextOccurrence(item.time) ?: run { Log.w(TAG, "闹钟时间无效：${item.time}"); return }
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(context, item)
        // 没有精确闹钟权限（Android 12+ 默认不给）时退回非精确闹钟，免得抛 SecurityException。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    private fun cancel(context: Context, id: String) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // PendingIntent matching ignores extras, so an item with blank fields but the same action,
        // target and request code finds the registered intent.
        am.cancel(pendingIntent(context, Item(id, "", "", "")))
    }

    /** "HH:mm" 的下一次到点（本地时区）：今天已过或正到点则为明天。 */
    private fun nextOccurrence(time: String): Long? {
        // Example: "07:30" gives [7, 30]; "7:30:00" or "ab:30" give a part count other than 2, and
        // the result is null.
        val hm = time.split(":").mapNotNull { it.trim().toIntOrNull() }
        if (hm.size != 2) return null
        val now = System.currentTimeMillis()
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hm[0]); set(Calendar.MINUTE, hm[1])
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // Example: at 08:15:00.000, "07:30" and "08:15" both land tomorrow, because the comparison
        // uses <=; "09:00" lands today.
        if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }
}
