/*
 * Checks the wake-word standby. Before each test, the app starts with wakeWord on, connects, hangs
 * up and waits until it is listening for the wake word. Each test then feeds synthetic 16 kHz
 * samples through TestHost.mic and checks whether the session reconnects and starts
 * AssistantService.
 */
package com.lorrotra.assistant.kws

import com.lorrotra.assistant.TestHost
import com.lorrotra.assistant.TestHost.state
import com.lorrotra.assistant.service.AssistantService
import com.lorrotra.assistant.session.AidoSession
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job "Wake word": standby after hang-up with the mic level; a spoken stretch connects, a click does not. */
@RunWith(RobolectricTestRunner::class)
class WakeWordTest {
    @Before fun hangUpWithWakeWordOn() {
        TestHost.start { it.copy(wakeWord = true) }
        TestHost.connect()
        AidoSession.disconnect()
        TestHost.until { state.wakeListening }
        assertEquals("待机中", state.connection)
        assertEquals("待机中，说「小智小智」唤醒我", state.notice)
    }

    @After fun tearDown() = TestHost.stop()

    /** [ms] of a 220 Hz tone at speaking level (RMS about 0.2 of full scale). */
    private fun voice(ms: Int) = ShortArray(ms * 16) { (9000 * sin(2 * PI * 220 * it / 16000)).toInt().toShort() }

    @Test fun spokenStretchConnectsAndStartsService() {
        TestHost.mic(voice(1200))
        TestHost.until { state.micLevel > 0.1f }
        TestHost.until { state.connected }
        assertEquals("已连接", state.connection)
        assertEquals("听到「小智小智」，正在连接…", state.notice)
        assertFalse(state.wakeListening)
        assertEquals(AssistantService::class.java.name, shadowOf(TestHost.app).nextStartedService.component!!.className)
    }

    @Test fun clickOrSilenceDoesNotWake() {
        TestHost.mic(voice(60))
        // Waits in real time, then runs anything posted to the looper, so a late wake-up would
        // still show in the checks.
        Thread.sleep(1500)
        TestHost.advance(0)
        assertEquals("待机中", state.connection)
        assertNull(shadowOf(TestHost.app).nextStartedService)
    }
}
