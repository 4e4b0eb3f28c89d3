/*
 * The app's START under its host (Robolectric), not a test: the phone around the app. It runs the
 * assistant-server stand-in on loopback, saves its OTA URL in the settings, answers the permission
 * dialog, launches MainActivity and runs the main looper in real time, drawing the window whenever it
 * is invalidated as a phone's display does; as the devices it plays a WAV into the mic, feeds an image
 * to CameraHub.onFrame while the app has the camera open and pushes JSON lines to the app. It prints
 * what the person sees and writes the screen to a PNG. Options: README.
 */
package com.lorrotra.assistant.standin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import com.lorrotra.assistant.MainActivity
import com.lorrotra.assistant.camera.CameraHub
import com.lorrotra.assistant.session.AidoSession
import com.lorrotra.assistant.settings.SettingsStore
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    private var t0 = 0L
    private var seen = AidoSession.UiState()
    private var played = 0L
    private var written = 0L
    private val fields = mapOf<String, (AidoSession.UiState) -> String?>("连接" to { it.connection }, "提示" to { it.notice },
        "工具" to { it.toolHint }, "错误" to { it.error }, "激活码" to { it.activationCode }, "照片" to { it.photoText }, "表情" to { it.emotion })

    private fun prop(name: String) = System.getProperty("start.$name")?.takeIf { it.isNotEmpty() }

    private fun say(what: String, text: String) = println("[app %5.1fs] %s: %s".format((System.currentTimeMillis() - t0) / 1000.0, what, text))

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = AssistantServerStandIn().start(roleList = true)
        SettingsStore.save(app, SettingsStore.load(app).copy(otaUrl = server.otaUrl))
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics() // one front camera
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)

        val voice = prop("wav")?.let { readWav(File(it)) } ?: ShortArray(0)
        val pos = AtomicInteger(-1) // silence before and after the utterance, at real-time pace
        val mic = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, off: Int, len: Int, blocking: Boolean): Int {
                Thread.sleep(len / 16L)
                for (i in off until off + len) buf[i] = if (pos.get() in voice.indices) voice[pos.getAndIncrement()] else 0
                return len
            }
        }
        ShadowAudioRecord.setSourceProvider { mic }
        var running = true
        prop("image")?.let { File(it).readBytes().let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) } ?: error("cannot decode $it") }?.let { frame ->
            thread(isDaemon = true) { while (running) { if (CameraHub.isOpen()) CameraHub.onFrame(frame); Thread.sleep(200) } }
        }
        val pushes = ArrayDeque(prop("push")?.let { File(it).readLines().filter(String::isNotBlank) } ?: emptyList())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        t0 = System.currentTimeMillis()
        shadowOf(activity).lastRequestedPermission?.let { req ->
            val deny = prop("deny") == "true"
            val asked = req.requestedPermissions
            say("权限对话框", asked.joinToString { it.substringAfterLast('.') } + if (deny) " → 拒绝" else " → 允许")
            if (!deny) shadowOf(app).grantPermissions(*asked)
            // a first denial: the system still offers the dialog again
            else asked.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(req.requestCode, asked, IntArray(asked.size) { if (deny) -1 else 0 })
        }

        // The host has no display: Compose lays out while the window draws, so the start draws it on each
        // frame that invalidated it, as a phone's display does.
        val window = activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        val end = t0 + 1000L * (prop("seconds")?.toLong() ?: 25L)
        var last = System.currentTimeMillis()
        var nextPush = 0L
        while (last < end) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            if (window.isDirty) window.draw(Canvas(screen))
            report(AidoSession.state.value)
            if (nextPush == 0L && seen.connected) {
                nextPush = now + voice.size / 16 + 4000
                if (voice.isNotEmpty()) say("麦克风", "播放 " + prop("wav"))
                pos.set(0)
            }
            if (nextPush in 1..now && pushes.isNotEmpty()) {
                val line = pushes.removeFirst()
                say("推送", line + if (server.push(JSONObject(line))) "" else "（未连接，没有送出）")
                nextPush = now + 2500
            }
            Thread.sleep(20)
        }
        prop("png")?.let { path ->
            window.draw(Canvas(screen))
            File(path).apply { parentFile?.mkdirs() }.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            say("截图", path)
        }
        running = false
        AidoSession.disconnect()
        server.stop()
    }

    /** Prints what changed on screen. */
    private fun report(s: AidoSession.UiState) {
        fields.forEach { (what, f) -> f(s)?.takeIf { it != f(seen) }?.let { say(what, it) } }
        s.subtitles.forEachIndexed { i, sub ->
            if (seen.subtitles.getOrNull(i)?.text != sub.text) say("字幕", (if (sub.fromUser) "我：" else "AI：") + sub.text)
        }
        // speech handed to the speaker; tts stop flushes, restarting the count
        val w = AidoSession.audio?.writtenFrames ?: 0L
        if (w < written) played += written
        written = w
        if (seen.speaking && !s.speaking) say("扬声器", "播放了 %.1f 秒语音".format((played + written) / 16000.0)).also { played = 0 }
        seen = s
    }

    private fun readWav(f: File): ShortArray = AudioSystem.getAudioInputStream(f).use { s ->
        require(s.format.run { sampleRate == 16000f && channels == 1 && sampleSizeInBits == 16 }) { "$f: not 16 kHz mono" }
        val b = s.readBytes()
        ShortArray(b.size / 2) { (b[2 * it].toInt() and 0xFF or (b[2 * it + 1].toInt() shl 8)).toShort() }
    }
}
