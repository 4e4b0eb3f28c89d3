package com.lorrotra.assistant.net

import com.lorrotra.assistant.TestHost
import com.lorrotra.assistant.TestHost.state
import com.lorrotra.assistant.session.AidoSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job "Connect": OTA → socket → hello → listening, the unbound-device branch, reconnect back-off, one socket however often 接通 is tapped. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @After fun tearDown() = TestHost.stop()

    @Test fun connectSaysHelloAndStartsListening() {
        val server = TestHost.start()
        TestHost.connect()
        TestHost.until { state.connection == "已连接" && state.listening }
        val audio = TestHost.received("hello").getJSONObject("audio_params")
        assertEquals("opus/16000/1/60", listOf("format", "sample_rate", "channels", "frame_duration").joinToString("/") { audio.get(it).toString() })
        assertEquals("timeout", server.find("hello")!!.getString("idle_mode"))
        // the session id from the server's hello comes back on later messages
        val session = server.current!!.sessionId
        TestHost.received("listen") { it.optString("state") == "start" && it.optString("session_id") == session }
    }

    @Test fun unboundDeviceGetsActivationCodeAndNoSocket() {
        val server = TestHost.start()
        server.unbound += TestHost.MAC
        AidoSession.connect(TestHost.app)
        TestHost.until { state.activationCode != null }
        assertEquals(server.activationCode(TestHost.MAC), state.activationCode)
        assertFalse(state.connected)
        assertNull(server.find("hello"))
    }

    @Test fun lostServerBacksOff3To30sThenReconnects() {
        val port = TestHost.start().port
        TestHost.connect()
        TestHost.server.stop()
        // each failed attempt doubles the wait, capped at 30 s
        for (wait in listOf(3, 6, 12, 24, 30)) {
            TestHost.until { state.connection == "重连中 ${wait}s" }
            TestHost.advance(wait * 1000L)
        }
        TestHost.until { state.connection == "重连中 30s" }
        TestHost.start(port)
        TestHost.advance(30_000L)
        TestHost.until { state.connected && state.listening }
        // a successful open starts the back-off again at 3 s
        TestHost.server.stop()
        TestHost.until { state.connection == "重连中 3s" }
    }

    @Test fun connectTappedWhileConnectingKeepsOneSocket() {
        val port = TestHost.start().port
        // 接通 tapped again while the OTA request is still running
        AidoSession.connect(TestHost.app)
        TestHost.connect()
        assertEquals(1, hellosAfter(1_000))
        // 接通 tapped during the back-off: the pending reconnect does not open a second socket
        TestHost.server.stop()
        TestHost.until { state.connection == "重连中 3s" }
        TestHost.start(port)
        TestHost.connect()
        TestHost.advance(3_000L)
        assertEquals(1, hellosAfter(1_000))
    }

    /** Pumps the main looper for [ms], then counts the sockets that said hello to the stand-in. */
    private fun hellosAfter(ms: Long): Int {
        runCatching { TestHost.until(ms) { false } }
        return TestHost.server.received.count { it.optString("type") == "hello" }
    }
}
