/*
 * Unit tests of MemwireClient's pure builders, run without Robolectric. buildOps turns
 * VisualEvents into an array of ingest ops, keeping only some of them. buildHeartbeat wraps a
 * sequence number in a single op. The event helper fills every VisualEvent field positionally, so
 * each case overrides only the field it tests.
 */
package com.lorrotra.assistant.memory

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job "Memwire ops": the ingest ops built from visual events, and the heartbeat. */
class MemwireClientTest {
    /**
     * Defaults give a kept event: completed, confidence 0.9, end 2000, location kitchen.
     */
    private fun event(id: String, status: String = "completed", confidence: Double = 0.9, end: Long? = 2000L, location: String? = "kitchen") =
        MemwireClient.VisualEvent(id, "person_enter", status, listOf("p1"), listOf("cup"), location, 1000L, end, confidence, "platt", listOf("frame:1"))

    @Test fun onlyCompletedEventsFrom07BecomeOpsWithNullEndAndNoLocation() {
        // b is dropped for being ongoing and c for 0.69, while d at exactly 0.7 is kept, so the
        // bound is inclusive. The 7 is stamped on each op and also inside its payload.
        val ops = MemwireClient.buildOps(listOf(event("a"), event("b", status = "ongoing"), event("c", confidence = 0.69),
            event("d", confidence = 0.7), event("e", end = null, location = null)), 7L)
        assertEquals(listOf("a", "d", "e"), (0 until ops.length()).map { ops.getJSONObject(it).getJSONObject("payload").getString("event_id") })
        val a = ops.getJSONObject(0)
        assertEquals("ingest_visual_event", a.getString("op_type"))
        assertEquals(7L, a.getLong("device_seq"))
        val p = a.getJSONObject("payload")
        assertEquals("kitchen", p.getString("location_id"))
        assertEquals(2000L, p.getLong("end_ms"))
        assertEquals("platt", p.getJSONObject("confidence").getString("calibration"))
        assertEquals(7L, p.getLong("device_seq"))
        // a missing end time is sent as null, a missing location is left out
        val e = ops.getJSONObject(2).getJSONObject("payload")
        assertTrue(e.has("end_ms") && e.isNull("end_ms"))
        assertFalse(e.has("location_id"))
    }

    @Test fun heartbeatIsOneOpWithTheSequence() {
        val hb = MemwireClient.buildHeartbeat(3L)
        assertEquals(1, hb.length())
        assertEquals("heartbeat", hb.getJSONObject(0).getString("op_type"))
        // Compares the serialized text, so both the key order and the values must match.
        assertEquals("""{"source":"vision","device_seq":3}""", hb.getJSONObject(0).getJSONObject("payload").toString())
    }
}
