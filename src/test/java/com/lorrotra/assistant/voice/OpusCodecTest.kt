/*
 * Round-trips one 60 ms frame through an opened OpusCodec, and checks that encode and decode
 * return null once close has run.
 */
package com.lorrotra.assistant.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class OpusCodecTest {
    @Test
    fun encodesAndDecodesOneFrame() {
        val codec = OpusCodec()
        assertTrue(codec.open())
        // 60 ms of a 440 Hz tone at 16 kHz.
        val pcm = ShortArray(960) { (8000 * sin(2 * Math.PI * 440 * it / 16000)).toInt().toShort() }
        val packet = codec.encode(pcm, pcm.size)!!
        // A 960-sample frame is 1920 bytes of PCM, so any non-empty packet below 960 bytes shows
        // real compression.
        assertTrue(packet.size in 1 until pcm.size)
        val out = codec.decode(packet, packet.size)!!
        assertEquals(960, out.size)
        val rms = sqrt(out.sumOf { it.toDouble() * it } / out.size)
        // The input tone's RMS is 8000/√2, about 5657, so a decoded RMS above 2000 keeps a fair
        // share of the energy.
        assertTrue("decoded rms $rms", rms > 2000)
        codec.close()
    }

    @Test
    fun closedCodecReturnsNull() {
        val codec = OpusCodec()
        assertTrue(codec.open())
        codec.close()
        assertNull(codec.encode(ShortArray(960), 960))
        assertNull(codec.decode(ByteArray(10), 10))
    }
}
