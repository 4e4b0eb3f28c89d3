package com.lorrotra.assistant.device

import android.content.Context
import android.hardware.ConsumerIrManager
import android.os.Vibrator
import com.lorrotra.assistant.TestHost
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Job "Device tools (MCP)", the air conditioner: a phone with an infrared emitter and no vibrator. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AirConditionerTest.IrEmitter::class])
class AirConditionerTest {
    /** The infrared emitter (the host has none): keeps every pattern sent at 38 kHz. */
    @Implements(ConsumerIrManager::class)
    class IrEmitter {
        @Implementation protected fun __constructor__(context: Context) {}
        @Implementation protected fun hasIrEmitter() = true
        @Implementation protected fun transmit(carrierFrequency: Int, pattern: IntArray) {
            if (carrierFrequency == 38000) sent += pattern
        }
        companion object { val sent = CopyOnWriteArrayList<IntArray>() }
    }

    @After fun tearDown() = TestHost.stop()

    private var id = 10

    private fun call(name: String, args: String = "{}"): String {
        val n = ++id
        TestHost.pushToolCall(n, name, JSONObject(args))
        val r = TestHost.received("mcp") { it.getJSONObject("payload").optInt("id") == n }.getJSONObject("payload").getJSONObject("result")
        return r.optJSONArray("content")?.getJSONObject(0)?.getString("text") ?: r.getString("response")
    }

    /** The 8 state bytes a pattern carries: leader, bytes 0..3, the 3-bit link and gap, bytes 4..7, end. */
    private fun bytes(p: IntArray): List<Int> {
        assertEquals(140, p.size)
        assertEquals(listOf(9000, 4500), p.take(2))
        assertEquals(listOf(620, 540, 620, 1600, 620, 540, 620, 19980), p.slice(66..73))
        assertEquals(listOf(620, 19980), p.takeLast(2))
        assertTrue((2 until 140 step 2).all { p[it] == 620 })
        return (0 until 8).map { k ->
            val at = if (k < 4) 2 + k * 16 else 74 + (k - 4) * 16
            (0 until 8).sumOf { i -> if (p[at + 2 * i + 1] == 1600) 1 shl i else 0 }
        }
    }

    @Test fun airConditionerToolsDriveTheEmitter() {
        IrEmitter.sent.clear()
        shadowOf(TestHost.app.getSystemService(Vibrator::class.java)).setHasVibrator(false)
        TestHost.start()
        TestHost.connect()
        val list = TestHost.received("mcp") { it.getJSONObject("payload").optInt("id") == 2 }.getJSONObject("payload").getJSONObject("result").getJSONArray("tools")
        val names = (0 until list.length()).map { list.getJSONObject(it).getString("name") }
        assertTrue(names.toString(), names.containsAll(listOf("self.ac.set", "self.ac.power", "self.ac.set_temperature", "self.ac.probe")))
        assertTrue(names.none { it == "self.device.vibrate" || it == "self.flashlight.set" })
        assertTrue(call("self.device.capabilities").contains("、红外遥控（格力空调）、"))

        // a known state: on, cool 26, low fan, swing; checksum 10 + low nibbles 0..3 + high nibbles 4..6 = 31 -> 0xF0
        assertEquals("格力空调：开，制冷 26℃，低风，遥控器 YAW1F",
            call("self.ac.set", """{"power":true,"mode":"cool","temperature":26,"fan":"low","swing":true}"""))
        assertEquals(listOf(0x59, 0x0A, 0x60, 0x50, 0x01, 0x20, 0x00, 0xF0), bytes(IrEmitter.sent[0]))
        // a newer command right away: the first one's two retries are dropped, the newer one's are sent
        assertEquals("格力空调：开，制冷 30℃，低风，遥控器 YAW1F", call("self.ac.set_temperature", """{"temperature":35}"""))
        assertEquals(0x30, bytes(IrEmitter.sent[1])[7])
        TestHost.until { IrEmitter.sent.size == 4 }
        for (i in 2..3) assertArrayEquals(IrEmitter.sent[1], IrEmitter.sent[i])

        // the probe sends one power-on code per remote (cool, cool, energy) and leaves the state as it was
        assertEquals("已依次发射 YAW1F、YBOFB、YX1FSF 三种开机码，请告诉我空调是否响应", call("self.ac.probe"))
        assertEquals(listOf(0x09 to 0x60, 0x09 to 0x20, 0x0D to 0x20), IrEmitter.sent.subList(4, 7).map { bytes(it).let { b -> b[0] to b[2] } })
        assertEquals("格力空调：关，制冷 30℃，低风，遥控器 YAW1F", call("self.ac.power", """{"on":false}"""))
    }
}
