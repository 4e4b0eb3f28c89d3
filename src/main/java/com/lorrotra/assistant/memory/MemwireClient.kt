/*
 * Turns visual events into JSON op arrays for memwire ingest without doing any I/O. buildOps
 * filters the events and wraps each one that passes as an ingest_visual_event op, and
 * buildHeartbeat produces a one-op array. Both stamp the caller-supplied deviceSeq into the
 * payload and onto the op itself, so the caller owns sequence numbering.
 */
package com.lorrotra.assistant.memory

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure builder for memwire ingest ops (ingest_visual_event + heartbeat).
 */
object MemwireClient {

    data class VisualEvent(
        val eventId: String,
        val eventType: String,
        val status: String,
        val actorIds: List<String>,
        val objectIds: List<String>,
        val locationId: String?,
        val startMs: Long,
        val endMs: Long?,
        val confidence: Double,
        val calibration: String,
        val evidenceRefs: List<String>
    )

    /** Build the ops array. Keeps only completed events with confidence of at least 0.7. */
    fun buildOps(events: List<VisualEvent>, deviceSeq: Long): JSONArray {
        val ops = JSONArray()
        for (e in events) {
            // Both conditions must pass: a completed event at 0.69 is dropped and one at 0.7 is
            // kept; an empty or fully filtered list yields an empty array.
            if (e.status != "completed" || e.confidence < 0.7) continue
            ops.put(JSONObject().apply {
                put("op_type", "ingest_visual_event")
                put("payload", JSONObject().apply {
                    put("event_id", e.eventId)
                    put("event_type", e.eventType)
                    put("status", e.status)
                    put("actor_ids", JSONArray(e.actorIds))
                    put("object_ids", JSONArray(e.objectIds))
                    // location_id is left out when null, whereas end_ms is written as an explicit
                    // JSON null.
                    e.locationId?.let { put("location_id", it) }
                    put("start_ms", e.startMs)
                    if (e.endMs != null) put("end_ms", e.endMs) else put("end_ms", JSONObject.NULL)
                    put("confidence", JSONObject().apply {
                        put("value", e.confidence)
                        put("calibration", e.calibration)
                    })
                    put("evidence_refs", JSONArray(e.evidenceRefs))
                    put("source", "vision")
                    put("device_seq", deviceSeq)
                })
                // Confidence appears twice: as a value/calibration object inside the payload and
                // as a bare number on the op.
                put("confidence", e.confidence)
                put("device_seq", deviceSeq)
            })
        }
        return ops
    }

    /** Array holding a single heartbeat op. */
    fun buildHeartbeat(deviceSeq: Long): JSONArray = JSONArray().put(
        JSONObject().apply {
            put("op_type", "heartbeat")
            // The heartbeat payload carries only the source and the sequence number.
            put("payload", JSONObject().put("source", "vision").put("device_seq", deviceSeq))
            put("device_seq", deviceSeq)
        }
    )
}
