/*
 * Exposes device hardware and system actions (flashlight, brightness, media volume,
 * keep-screen-on, vibration, map navigation and an infrared air-conditioner remote), each
 * returning a short Chinese sentence for the model to relay. Capability flags are probed lazily
 * once and gate both the matching actions and the capability text. Activity-bound actions fetch
 * the current activity from the provider and change its window on the UI thread. The air
 * conditioner cannot be read back, so a mutable state mirror is updated, encoded to bytes,
 * expanded to a pulse pattern and transmitted, with delayed repeats cancelled by a generation
 * counter.
 */
package com.lorrotra.assistant.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.ConsumerIrManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.WindowManager
import java.util.concurrent.Executors

/**
 * 本机执行的硬件/系统能力。
 *
 * 各方法自行捕获操作异常，返回一句中文给模型转述。
 */
class DeviceTools(
    private val context: Context,
    private val activityProvider: () -> Activity?,
) {
    companion object {
        private const val TAG = "AidoDeviceTools"

        /** 空调红外连发次数与间隔。 */
        private const val AC_REPEAT = 3
        /**
         * With these values the first send runs synchronously, and the two repeats land about 1 s
         * and 2 s later, because the single retry thread sleeps before each one in turn.
         */
        private const val AC_REPEAT_INTERVAL_MS = 1000L
    }

    /** 单线程补发池：串行 sleep 不占主线程、守护线程不拖进程退出。 */
    private val irRetry = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ac-ir-retry").apply { isDaemon = true }
    }

    /** 代次号：每次新调用 +1，补发线程发现已被新指令覆盖就放弃。 */
    @Volatile private var irGen = 0

    // ---- 能力清单 ----

    val hasFlashlight: Boolean by lazy {
        // The probe runs once, on first read, and the result is cached; any exception is logged
        // and reported as no flashlight.
        try {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // True as soon as any camera reports a flash unit, so a phone with only a front flash
            // still counts.
            cm.cameraIdList.any {
                cm.getCameraCharacteristics(it)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        } catch (t: Throwable) {
            Log.w(TAG, "flashlight probe failed", t)
            false
        }
    }

    /**
     * Shared by hasIrEmitter, transmit and acProbe; null when the service is absent or lookup
     * throws.
     */
    private val irManager: ConsumerIrManager? by lazy {
        try {
            context.getSystemService(Context.CONSUMER_IR_SERVICE) as? ConsumerIrManager
        } catch (t: Throwable) { null }
    }

    val hasIrEmitter: Boolean by lazy {
        // A null manager or a throwing check both yield false.
        try { irManager?.hasIrEmitter() == true } catch (t: Throwable) { false }
    }

    val hasVibrator: Boolean by lazy {
        try {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            v?.hasVibrator() == true
        } catch (t: Throwable) { false }
    }

    /** 最近一次设置的设备状态（手电筒/亮度/屏幕常亮）。 */
    private var torchOn = false
    private var brightness = 0.5f
    private var keepOn = false

    /** 媒体音量上限（最大档位数），至少为 1。 */
    fun maxVolume(): Int {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    }

    /** 媒体音量当前档位（0..maxVolume）。 */
    fun currentVolume(): Int {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    /** 本机硬件能力描述。 */
    fun capabilitiesText(): String {
        val sb = StringBuilder()
        sb.append("本机能力：语音（Opus 16k/60ms 双向）、Live2D 数字人")
        sb.append("、摄像头预览与拍照")
        sb.append("、画面理解")
        if (hasFlashlight) sb.append("、手电筒")
        if (hasVibrator) sb.append("、震动")
        if (hasIrEmitter) sb.append("、红外遥控（格力空调）")
        sb.append("、亮度与媒体音量控制、屏幕常亮、地图导航。")
        sb.append("机型 ${Build.MANUFACTURER} ${Build.MODEL}，Android ${Build.VERSION.SDK_INT}。")
        if (!hasIrEmitter) sb.append("本机没有红外发射器，空调遥控不可用。")
        return sb.toString()
    }

    // ---- 手电筒 ----

    fun setTorch(on: Boolean): String {
        // This checks the cached flag first, so phones without a flash get a fixed reply without
        // touching the camera service.
        if (!hasFlashlight) return "这台手机没有手电筒"
        val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // This picks the same first flash-capable camera that the probe found.
            val id = cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return "找不到可用的闪光灯"
            cm.setTorchMode(id, on)
            // The flag is recorded only after setTorchMode returns without throwing.
            torchOn = on
            return if (on) "手电筒已打开" else "手电筒已关闭"
        } catch (t: Throwable) {
            Log.w(TAG, "torch failed", t)
            // 相机被占用时设置可能被拒绝
            return "手电筒操作失败（可能被相机占用）"
        }
    }

    // ---- 屏幕亮度 ----

    fun setBrightnessPercent(percent: Int): String {
        // Without a visible activity there is no window to change, so it returns early.
        val activity = activityProvider() ?: return "界面未就绪，稍后再试"
        // The value is clamped to 1..100 before scaling; for example 0 becomes 0.01f and 250
        // becomes 1.0f.
        val value = (percent.coerceIn(1, 100)) / 100f
        return try {
            // When called off the UI thread, this only posts the block, so the try covers the
            // posting and not the later window update.
            activity.runOnUiThread {
                val attrs = activity.window.attributes
                attrs.screenBrightness = value
                activity.window.attributes = attrs
            }
            brightness = value
            "屏幕亮度已调到 ${percent.coerceIn(1, 100)}%"
        } catch (t: Throwable) {
            "亮度调整失败：${t.message}"
        }
    }

    // ---- 媒体音量 ----

    /** percent 0..100 映射到媒体音量档位。 */
    fun setVolumePercent(percent: Int): String {
        // p is clamped to 0..100 before anything else.
        val p = percent.coerceIn(0, 100)
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        // The value is truncated toward zero: p=50 with max=15 gives 7.5, which becomes step 7;
        // p=100 gives exactly max.
        val step = (p / 100f * max).toInt().coerceIn(0, max)
        return try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, step, 0)  // 不弹系统音量条
            "媒体音量已调到 $p%"
        } catch (t: Throwable) {
            "音量调整失败：${t.message}"
        }
    }

    // ---- 屏幕常亮 ----

    fun setKeepScreenOn(on: Boolean): String {
        val activity = activityProvider() ?: return "界面未就绪"
        // The flag is added or cleared on the UI thread; keepOn is updated immediately, without
        // waiting for the block to run.
        activity.runOnUiThread {
            if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        keepOn = on
        return if (on) "屏幕保持常亮" else "屏幕恢复自动熄灭"
    }

    // ---- 震动 ----

    fun vibrate(ms: Int): String {
        if (!hasVibrator) return "这台手机没有震动马达"
        // Requests outside 10..1000 ms are clamped, so vibrate(5000) runs for 1000 ms and the
        // reply says so.
        val duration = ms.coerceIn(10, 1000)
        return try {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(VibrationEffect.createOneShot(duration.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
            "已震动 $duration 毫秒"
        } catch (t: Throwable) {
            "震动失败：${t.message}"
        }
    }

    // ---- 地图导航 ----

    fun openNavigation(destination: String, mode: String): String {
        val dest = destination.trim()
        if (dest.isEmpty()) return "请告诉我要导航到哪里"
        // An activity is only required to exist; the intent itself is started from context.
        if (activityProvider() == null) return "界面未就绪"
        val enc = Uri.encode(dest)
        // The mode match ignores case; for example "Bus" maps to transit here and to type "1"
        // below, while any unknown mode falls back to driving, "2".
        val baiduMode = when (mode.lowercase()) {
            "walk", "walking" -> "walking"
            "transit", "bus" -> "transit"
            else -> "driving"
        }
        val amapType = when (mode.lowercase()) {
            "walk", "walking" -> "0"
            "transit", "bus" -> "1"
            else -> "2"
        }
        val candidates = listOf(
            "百度地图" to Uri.parse(
                "baidumap://map/direction?destination=$enc&coord_type=gcj02&mode=$baiduMode&src=com.lorrotra.assistant"
            ),
            "高德地图" to Uri.parse(
                "androidamap://route?sourceApplication=aido&dname=$enc&dev=0&t=$amapType"
            ),
            "浏览器地图" to Uri.parse(
                "https://map.baidu.com/direction?destination=$enc"
            ),
        )
        // Candidates are tried in list order, and the first one with an activity that can handle
        // it wins. Exceptions are swallowed so the next candidate is tried.
        for ((name, uri) in candidates) {
            try {
                // NEW_TASK is needed because the intent is started from context, which need not be
                // an Activity.
                val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                    return "已打开${name}，目的地：$dest"
                }
            } catch (t: Throwable) {
            }
        }
        return "手机上没有可用的地图应用，无法导航到$dest"
    }

    // ========================================================================
    // 格力空调红外遥控。
    // 手机侧无状态读回：自维护一份状态镜像，按序构帧发射。
    // ========================================================================

    private enum class GreeMode { AUTO, COOL, DRY, FAN, HEAT, ENERGY }
    private enum class GreeFan { AUTO, LOW, MID, HIGH }

    /**
     * This is the only record of the air conditioner's settings. acProbe replaces it temporarily
     * and then restores it.
     */
    private data class GreeState(
        var power: Boolean = false,
        var mode: GreeMode = GreeMode.AUTO,
        var temperature: Int = 25,
        var fan: GreeFan = GreeFan.AUTO,
        var swing: Boolean = false,
        var remote: Int = 0,          // 遥控器编号 0..2
    )

    private var gree = GreeState()

    /**
     * b[0] packs power (0x08), mode ordinal (low bits), fan ordinal shifted into bits 4-5 and
     * swing (0x40). For example, power on, COOL, HIGH fan and no swing gives 0x08|1|0x30 = 0x39.
     */
    private fun greeBytes(s: GreeState): IntArray {
        val b = IntArray(8)
        // 自动模式固定发 25℃
        val temp = if (s.mode == GreeMode.AUTO) 25 else s.temperature.coerceIn(16, 30)
        val fan = if (s.mode == GreeMode.DRY) 1 else s.fan.ordinal  // 除湿锁低风
        b[0] = (if (s.power) 0x08 else 0) or s.mode.ordinal or (fan shl 4) or (if (s.swing) 0x40 else 0)
        /**
         * Outside AUTO the temperature is re-clamped here, even though callers have already
         * clamped it.
         */
        b[1] = (temp - 16) and 0xF                                   // TT = 实际温度-16，AUTO 固定 9
        b[2] = 0x20 or (if (s.power && s.remote == 0) 0x40 else 0)   // 0x40 仅在开机且遥控器 0 时置位
        b[3] = 0x50
        b[4] = if (s.swing) 1 else 0
        b[5] = 0x20
        b[6] = 0
        /**
         * Only the high nibble of b[7] carries the checksum, and it is computed after b[0..6] are
         * set, so the order of these assignments matters.
         */
        b[7] = (greeChecksum(b) and 0xF) shl 4
        return b
    }

    /**
     * The checksum starts at 10, adds the low nibbles of bytes 0-3 and the high nibbles of bytes
     * 4-6, then keeps the low 4 bits. For the example above, with 24℃ and remote 0 (b1=8, b2=0x60,
     * b3=0x50, b4=0, b5=0x20, b6=0), the sum is 10+9+8+0+0+0+2+0 = 29 = 0x1D, so b[7] = 0xD0.
     */
    private fun greeChecksum(st: IntArray): Int {
        var sum = 10
        for (i in 0..3) sum += st[i] and 0xF
        for (i in 4..6) sum += (st[i] shr 4) and 0xF
        return sum and 0xF
    }

    /**
     * The pattern alternates on/off durations in microseconds, as ConsumerIrManager.transmit
     * expects. Its length is always 2 + 64 + 6 + 2 + 64 + 2 = 140, which matches the initial
     * capacity.
     */
    private fun greePattern(st: IntArray): IntArray {
        val t = ArrayList<Int>(140)
        t += 9000; t += 4500                                     // 前导码
        for (i in 0..3) emit(t, st[i])                          // 帧1：4 字节
        for (i in 0 until 3) {                                   // 帧间 3 bit：010（低位在前）
            // For i = 0, 1, 2 the bits of 2 are 0, 1, 0, so the gaps are 540, 1600, 540.
            t += 620; t += if ((2 shr i) and 1 == 1) 1600 else 540
        }
        t += 620; t += 19980                                     // 中间引导码
        for (i in 4..7) emit(t, st[i])                          // 帧2：4 字节
        t += 620; t += 19980                                     // 结束帧
        return t.toIntArray()
    }

    /**
     * Each byte is sent least-significant bit first, as a 620 mark followed by a long (1) or short
     * (0) space.
     */
    private fun emit(t: ArrayList<Int>, byte: Int) {
        for (i in 0..7) {
            t += 620
            t += if ((byte shr i) and 1 == 1) 1600 else 540
        }
    }

    /**
     * 发射整条脉冲并排程补发：首发后每隔 AC_REPEAT_INTERVAL_MS 补发一次，
     * 共 AC_REPEAT 次。新指令 gen 自增即取消在途补发。
     */
    private fun transmit(): String {
        // If the emitter is missing, the mirror has already been changed by the caller, but
        // nothing is sent.
        val ir = irManager ?: return "本机没有红外发射器"
        if (!ir.hasIrEmitter()) return "本机没有红外发射器"
        val pattern = greePattern(greeBytes(gree))
        // The new generation is taken before the first send, so any repeats still queued from
        // earlier commands see a mismatch and skip.
        val myGen = ++irGen
        return try {
            ir.transmit(38000, pattern)                          // 首发异常直接返回失败
            repeat(AC_REPEAT - 1) {
                try {
                    irRetry.execute {
                        try { Thread.sleep(AC_REPEAT_INTERVAL_MS) } catch (e: InterruptedException) { return@execute }
                        // This check runs after the sleep, so a newer command issued during the
                        // wait suppresses this repeat.
                        if (myGen != irGen) return@execute       // 已被新指令覆盖
                        try {
                            ir.transmit(38000, pattern)
                            Log.d(TAG, "红外补发成功 gen=$myGen")
                        } catch (t: Throwable) {
                            Log.w(TAG, "红外补发失败 gen=$myGen", t)
                        }
                    }
                } catch (_: Throwable) { /* 线程池拒绝任务时放弃补发 */ }
            }
            Log.i(TAG, "红外连发 $AC_REPEAT 次，间隔 ${AC_REPEAT_INTERVAL_MS}ms，gen=$myGen")
            // The reply describes the mirror, not the encoded bytes, so in AUTO it shows the
            // stored temperature rather than the fixed 25.
            greeDesc()
        } catch (t: Throwable) {
            "红外发射失败：${t.message}"
        }
    }

    private fun greeDesc(): String {
        val modes = listOf("自动", "制冷", "除湿", "送风", "制热", "节能")
        val fans = listOf("自动", "低", "中", "高")
        val rc = listOf("YAW1F", "YBOFB", "YX1FSF")
        // The lists are indexed by ordinal, so they must keep the enum order and sizes (6 modes, 4
        // fans, 3 remote numbers 0..2).
        return "格力空调：${if (gree.power) "开" else "关"}，${modes[gree.mode.ordinal]} " +
            "${gree.temperature}℃，${fans[gree.fan.ordinal]}风，遥控器 ${rc[gree.remote]}"
    }

    fun acSet(
        power: Boolean?,
        mode: String?,
        temperature: Int?,
        fan: String?,
        swing: Boolean?,
    ): String {
        // Each null argument leaves its field unchanged, so a call with only temperature keeps the
        // current power, mode, fan and swing.
        power?.let { gree.power = it }
        mode?.let {
            // An unrecognised mode string, like the fan string below, falls back to AUTO rather
            // than being rejected.
            gree.mode = when (it.lowercase()) {
                "cool" -> GreeMode.COOL
                "dry" -> GreeMode.DRY
                "fan" -> GreeMode.FAN
                "heat" -> GreeMode.HEAT
                "energy" -> GreeMode.ENERGY
                else -> GreeMode.AUTO
            }
        }
        // Out-of-range values are clamped, so 35 becomes 30 and 10 becomes 16.
        temperature?.let { gree.temperature = it.coerceIn(16, 30) }
        fan?.let {
            gree.fan = when (it.lowercase()) {
                "low" -> GreeFan.LOW
                "medium", "mid" -> GreeFan.MID
                "high" -> GreeFan.HIGH
                else -> GreeFan.AUTO
            }
        }
        swing?.let { gree.swing = it }
        return transmit()
    }

    /**
     * Only power changes; mode, temperature, fan and swing are sent as last stored.
     */
    fun acPower(on: Boolean): String {
        gree.power = on
        return transmit()
    }

    fun acSetTemperature(t: Int): String {
        gree.temperature = t.coerceIn(16, 30)
        gree.power = true                        // 设温隐含开机
        return transmit()
    }

    /** 三种遥控器编号各发一条开机指令，请用户听空调动静找哪个响应。 */
    fun acProbe(): String {
        // This blocks the calling thread for about 2.7 s, in three 900 ms sleeps, and sends each
        // code once, with no repeats.
        if (!hasIrEmitter) return "本机没有红外发射器"
        val backup = gree.copy()
        irGen++ // 取消在途补发，免得夹在探测码之间
        for (rc in 0..2) {
            // Remote number 2 is probed in ENERGY mode; the other two use COOL. All three use 26℃,
            // auto fan and no swing.
            gree = GreeState(true, if (rc == 2) GreeMode.ENERGY else GreeMode.COOL, 26, GreeFan.AUTO, false, rc)
            try { irManager?.transmit(38000, greePattern(greeBytes(gree))) } catch (t: Throwable) {
                Log.w(TAG, "probe $rc failed", t)
            }
            try { Thread.sleep(900) } catch (_: Throwable) {}
        }
        // Restoring the backup means probing leaves the mirror, including the remote number,
        // exactly as it was before the call.
        gree = backup
        return "已依次发射 ${listOf("YAW1F", "YBOFB", "YX1FSF").joinToString("、")} 三种开机码，" +
            "请告诉我空调是否响应"
    }
}
