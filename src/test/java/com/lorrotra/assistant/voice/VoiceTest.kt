package com.lorrotra.assistant.voice

import android.Manifest.permission.RECORD_AUDIO
import com.lorrotra.assistant.MainActivity
import com.lorrotra.assistant.TestHost
import com.lorrotra.assistant.TestHost.state
import com.lorrotra.assistant.session.AidoSession
import com.lorrotra.assistant.ui.ScreensTest
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job "Voice": mic → Opus → server, server Opus → speaker with the avatar's mouth, abort cuts speech, listen toggle. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreensTest.Scripts::class])
class VoiceTest {
    @After fun tearDown() = TestHost.stop()

    @Test fun utteranceGoesUpAsOpusAndComesBackAsPlayedSpeech() {
        TestHost.start()
        shadowOf(TestHost.app).grantPermissions(RECORD_AUDIO)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestHost.until { state.connected }
        TestHost.mic(ShortArray(1200 * 16) { (9000 * sin(2 * PI * 220 * it / 16000)).toInt().toShort() })
        // the stand-in decodes the uplink frames and says how long the utterance was
        TestHost.until { state.subtitles.any { it.fromUser } }
        assertTrue(state.subtitles.first { it.fromUser }.text, state.subtitles.first { it.fromUser }.text.contains("1."))
        // its own frames come back: decoded, written to the speaker, and the mouth opens with their level
        var spoke = false
        var played = 0L
        TestHost.until {
            spoke = spoke || state.speaking
            played = maxOf(played, AidoSession.audio?.writtenFrames ?: 0L)
            spoke && played > 0L && ScreensTest.Scripts.all.any { it!!.contains("setTalking(true, 0.") }
        }
        // abort: the server is told, the speech is cut and the AI line closed
        AidoSession.abort()
        TestHost.received("abort")
        assertFalse(state.speaking)
        assertTrue(state.subtitles.none { it.speaking })
        // listen toggle stops capture and tells the server
        AidoSession.toggleListen()
        TestHost.received("listen") { it.optString("state") == "stop" }
        assertFalse(state.listening)
        AidoSession.toggleListen()
        TestHost.until { TestHost.server.received.count { it.optString("type") == "listen" && it.optString("state") == "start" } == 2 }
        assertTrue(state.listening)
    }
}
