/*
 * Feeds server messages into a live session and checks the resulting state. The push helper builds
 * a typed JSON message from pairs. The tests cover the subtitle list and its cap, mic-level gating
 * while the AI speaks, emotion and tool hints, ping, delayed sentence display, and role cycling.
 * Each test starts TestHost and connects before pushing, and teardown stops it.
 */
package com.lorrotra.assistant.session

import android.Manifest.permission.RECORD_AUDIO
import com.lorrotra.assistant.MainActivity
import com.lorrotra.assistant.TestHost
import com.lorrotra.assistant.TestHost.state
import com.lorrotra.assistant.voice.OpusCodec
import kotlin.math.PI
import kotlin.math.sin
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs "Subtitles", "Voice" and "Roles": what the session does with the server's messages. */
@RunWith(RobolectricTestRunner::class)
class SessionMessagesTest {
    @After fun tearDown() = TestHost.stop()

    private fun push(type: String, vararg fields: Pair<String, Any>) = TestHost.push(JSONObject(mapOf("type" to type, *fields)))

    @Test fun userLinesAreCappedAt40AndHangUpClearsThem() {
        TestHost.start()
        TestHost.connect()
        // A line starting with "%" never reaches the subtitles, as the check after 你好 shows.
        push("stt", "text" to "%内部指令")
        // a stream for an id that is not the current explain request is dropped
        push("vision_stream", "id" to "ex_v3_first_1", "delta" to "旧回复")
        push("stt", "text" to "你好")
        TestHost.until { state.subtitles.lastOrNull()?.text == "你好" }
        assertEquals(listOf("你好" to true), state.subtitles.map { it.text to it.fromUser })
        // 你好 plus 第0..第44 is 46 lines. Capping at 40 drops the six oldest, so 第5 comes first.
        repeat(45) { push("stt", "text" to "第${it}句") }
        TestHost.until { state.subtitles.last().text == "第44句" }
        assertEquals(40, state.subtitles.size)
        assertEquals("第5句", state.subtitles.first().text)
        AidoSession.disconnect()
        assertTrue(state.subtitles.isEmpty())
        // Hanging up also resets the connection label and the call timer.
        assertEquals("待机中" to 0L, state.connection to state.callDurationSec)
    }

    @Test fun speechGatesTheMicLevelAndCarriesEmotionHintAndPing() {
        TestHost.start()
        shadowOf(TestHost.app).grantPermissions(RECORD_AUDIO)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestHost.until { state.connected && AidoSession.avatar != null }
        // a quiet voice (RMS 0.05): shown while the AI is silent, gated to 0 while it speaks
        TestHost.mic(ShortArray(160_000) { (2300 * sin(2 * PI * 440 * it / 16000)).toInt().toShort() })
        TestHost.until { state.micLevel in 0.04f..0.06f }
        push("tts", "state" to "start")
        TestHost.until { state.speaking }
        TestHost.until { state.micLevel == 0f }

        push("llm", "emotion" to "happy")
        TestHost.until { state.emotion == "happy" }
        assertEquals("window.DH && window.DH.setEmotion(\"happy\")", shadowOf(AidoSession.avatar!!.webView).lastEvaluatedJavascript)
        push("tool_call", "display" to "正在调节亮度")
        TestHost.until { state.toolHint == "正在调节亮度" }
        // The hint is gone after 2000 ms of looper time.
        TestHost.advance(2000)
        assertEquals(null, state.toolHint)
        push("ping")
        TestHost.received("pong")
        push("tts", "state" to "stop")
        TestHost.until { !state.speaking }
        TestHost.until { state.micLevel > 0.04f }
    }

    @Test fun aSentenceWaitsForItsAudioThenShowsAfterThe2sFallbackCharByChar() {
        TestHost.start()
        TestHost.connect()
        val codec = OpusCodec().apply { open() }
        // One 960-sample frame is 60 ms at 16 kHz.
        val frame = codec.encode(ShortArray(960) { (6000 * sin(it / 3.0)).toInt().toShort() }, 960)!!.toByteString()
        val t0 = System.currentTimeMillis()
        push("tts", "state" to "start")
        // 5 frames written ahead of the sentence; the host's speaker head never moves
        repeat(5) { TestHost.server.current!!.ws!!.send(frame) }
        push("tts", "state" to "sentence_start", "text" to "今天天气很好")
        TestHost.until { AidoSession.pendingLineCount == 1 }
        assertTrue(state.subtitles.isEmpty())
        // Steps the clock 60 ms at a time until the line shows; the elapsed-time check confirms
        // the 2 s fallback was used.
        TestHost.until { TestHost.advance(60); state.subtitles.isNotEmpty() }
        assertTrue(System.currentTimeMillis() - t0 >= 2000)
        val line = state.subtitles.single()
        assertTrue(!line.fromUser && line.speaking && line.spoken < line.text.length)
        // Six steps of 160 ms bring spoken to 6, the full length of the six-character sentence.
        TestHost.advance(160L * 6)
        assertEquals(6, state.subtitles.single().spoken)
        codec.close()
    }

    @Test fun cycleRoleFetchesTheListSelectsTheNextRoleAndShowsTheNotices() {
        val server = TestHost.start(roleList = true)
        TestHost.connect()
        val roles = server.roles.toList()
        // With the server's role list emptied, the first cycle shows the failure notice; the saved
        // roles are then put back.
        server.roles.clear()
        AidoSession.cycleRole()
        TestHost.until { state.notice == "没拿到角色列表，检查网络后重试" }
        server.roles += roles
        AidoSession.cycleRole()
        assertEquals("助手", TestHost.received("role_select").getString("default_name"))
        // the stand-in confirms with role_applied, which the session shows
        TestHost.until { state.notice == "角色已生效：小助手" }
        // A second cycle moves on to the next role in the list, 讲故事.
        AidoSession.cycleRole()
        TestHost.received("role_select") { it.getString("role") == "讲故事" }
        TestHost.until { state.notice == "角色已生效：讲故事" }
    }
}
